/*
 * Saves a root wf_execution and one sub-process beneath it, both tagged with a bill number unique
 * to the run. It then opens the wf_execution list filtered on that number. Loading the first page
 * must return two rows: the root first, then the sub-process with its name indented by five
 * spaces.
 */
package kd.bos.workflow.monitor.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.host.Launcher;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The process instance management list: loading instances, sub-processes under their parent. */
class WorkflowProcessInstancePluginNewTest {
    /**
     * An eight-character random suffix keeps this run's rows apart, so the filter matches only the
     * two rows saved here.
     */
    private static final String BILLNO = "PI" + UUID.randomUUID().toString().replace("-", "").substring(0, 8);

    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    /**
     * superexec names the parent execution and root the top instance; a null root makes the new
     * row its own root.
     */
    private static Long execution(String name, Long superexec, Long root) {
        DynamicObject e = BusinessDataServiceHelper.newDynamicObject("wf_execution");
        e.set("name", new OrmLocaleValue(name));
        e.set("billNo", BILLNO);
        e.set("scope", true);
        e.set("superexec", superexec);
        e.set("rootProcessInstanceId", root);
        e.set("modifyDate", new Date());
        SaveServiceHelper.save(new DynamicObject[] {e});
        // The key exists only after the first save, so a root row is saved twice: once to get its
        // id, then again to point rootProcessInstanceId at itself.
        Long id = (Long) e.getPkValue();
        if (root == null) {
            e.set("rootProcessInstanceId", id);
            SaveServiceHelper.save(new DynamicObject[] {e});
        }
        return id;
    }

    @Test
    void loadingListsTheFilteredInstancesWithSubProcessesIndented() {
        Long root = execution("Leave", 0L, null);
        // The sub-process gets the root both as its parent execution and as its root instance.
        execution("Leave sub", root, root);

        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId("wf_execution");
        p.getListFilterParameter().getQFilters().add(new QFilter("billno", "=", BILLNO));
        ListView view = new ListView(p);
        view.bindPlugins();
        assertTrue(view.open());

        // Asks for rows 0 to 20, enough for both saved rows.
        DynamicObjectCollection rows = view.loadData(0, 20);
        assertEquals(2, rows.size());
        assertEquals(root, rows.get(0).get("id"));
        assertEquals("Leave", rows.get(0).get("name"));
        // The sub-process name comes back with five leading spaces, its indentation under the
        // parent.
        assertEquals("     Leave sub", rows.get(1).get("name"));
    }
}
