package kd.bos.bec.service.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.host.Launcher;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The entity relation dialog: OK needs an operation; the picked one is returned with the event entity. */
class EntityRelationshipPluginTest {
    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    @Test
    @SuppressWarnings("unchecked")
    void operationPickedFromTheEventEntityIsReturnedOnOk() {
        String number = "e" + UUID.randomUUID().toString().replace("-", "").substring(0, 8);
        DynamicObject entity = BusinessDataServiceHelper.newDynamicObject("bos_devportal_bizapp");
        entity.set("id", number);
        entity.set("number", number);

        FormShowParameter p = new FormShowParameter();
        p.setFormId("evt_entityrelation");
        FormDataModel model = new FormDataModel(p.getFormId());
        FormView view = new FormView(p, model);
        FilterGrid grid = new FilterGrid();
        grid.setKey("filtergridap");
        view.addControl(grid);
        EntityRelationshipPlugin plugin = new EntityRelationshipPlugin();
        view.addPlugin(plugin);
        // the base data field is filled as the host would (with the entity, not its number)
        model.beginInit();
        model.setValue("entityrange", "currententity");
        assertTrue(view.open());
        model.setValue("evententity", entity);
        model.endInit();
        assertEquals("执行当前实体的操作。", model.getValue("relationdesc"));

        view.getControl("btnok").click();
        assertFalse(view.isClosed());

        view.getControl("operationname").click();
        FormShowParameter picker = view.getShownForms().get(view.getShownForms().size() - 1);
        assertEquals("wf_formoperation", picker.getFormId());
        Map<String, Object> ctx = (Map<String, Object>) picker.getCustomParam("context");
        assertEquals(number, ((Map<String, Object>) ctx.get("nodeProperties")).get("formKey"));

        Map<String, Object> op = new HashMap<>();
        op.put("name", "Audit");
        op.put("number", "audit");
        plugin.closedCallBack(new ClosedCallBackEvent(view, "operation", op));

        view.getControl("btnok").click();
        assertTrue(view.isClosed());
        JSONObject back = (JSONObject) view.getReturnData();
        assertEquals("audit", back.get("operation"));
        assertEquals("Audit", back.get("operationname"));
        assertEquals(number, back.get("evententity"));
        assertEquals("currententity", back.get("entityrange"));
    }
}
