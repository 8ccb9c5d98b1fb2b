package kd.bos.workflow.setting.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Launcher;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The object extension property list hides process and function entries; adding one needs the right. */
class WfExpressionExtPluginTest {
    private static final String KEY = "x" + UUID.randomUUID().toString().replace("-", "").substring(0, 8);

    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    private static void ext(String suffix, String entityNumber, String type) {
        DynamicObject e = BusinessDataServiceHelper.newDynamicObject("wf_expressionext");
        e.set("number", KEY + suffix);
        e.set("entitynumber", entityNumber);
        e.set("type", type);
        SaveServiceHelper.save(new DynamicObject[] {e});
    }

    private static ListView open() {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId("wf_expressionext");
        p.getListFilterParameter().getQFilters().add(new QFilter("number", "like", KEY + "%"));
        ListView view = new ListView(p);
        view.addPlugin(new WfExpressionExtPlugin());
        assertTrue(view.open());
        return view;
    }

    @Test
    void processAndFunctionEntriesAreHidden() {
        ext("a", "bill", "property");
        ext("b", "process", "property");
        ext("c", "bill", "function");
        DynamicObjectCollection rows = open().loadData(0, 20);
        assertEquals(1, rows.size());
        assertEquals(KEY + "a", rows.get(0).getString("number"));
    }

    @Test
    void addingAnEntryNeedsTheRight() {
        ListView view = open();
        view.getControl("toolbarap").itemClick("createnew", "createnew");
        assertEquals("tip", view.getMessages().get(0).getKind());
        assertTrue(view.getShownForms().isEmpty());
    }
}
