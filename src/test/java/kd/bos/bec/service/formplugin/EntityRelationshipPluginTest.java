/*
 * Tests the entity relation dialog for the "evt_service" entity. `boot` makes sure a form metadata
 * row exists for that entity. OK is refused until an operation is picked through the
 * "wf_formoperation" picker. The return data carries the operation, the entity range and the event
 * entity from the "entity" parameter. A saved config passed as "config" is loaded back into the
 * fields when the dialog opens.
 */
package kd.bos.bec.service.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.host.Launcher;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The entity relation dialog: OK needs an operation; the picked one is returned with the event entity. */
class EntityRelationshipPluginTest {
    @BeforeAll
    static void boot() {
        Launcher.boot();
        // the event's entity: an entity the host knows, with its form metadata row
        if (BusinessDataServiceHelper.loadSingle("evt_service", "bos_formmeta") == null) {
            DynamicObject entity = BusinessDataServiceHelper.newDynamicObject("bos_formmeta");
            entity.set("id", "evt_service");
            entity.set("number", "evt_service");
            SaveServiceHelper.save(new DynamicObject[] {entity});
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void operationPickedFromTheEventEntityIsReturnedOnOk() {
        String number = "evt_service";

        FormShowParameter p = new FormShowParameter();
        p.setFormId("evt_entityrelation");
        p.setCustomParam("entity", number);
        FormView view = new FormView(p);
        view.bindPlugins();
        assertTrue(view.open());
        // Choosing "currententity" is expected to fill the relation description with a fixed text.
        view.getModel().setValue("entityrange", "currententity");
        assertEquals("执行当前实体的操作。", view.getModel().getValue("relationdesc"));

        // No operation is picked yet, so OK is expected to keep the dialog open.
        view.getControl("btnok").click();
        assertFalse(view.isClosed());

        view.getControl("operationname").click();
        // The picker is taken as the last form shown, since earlier steps may have shown others.
        FormShowParameter picker = view.getShownForms().get(view.getShownForms().size() - 1);
        assertEquals("wf_formoperation", picker.getFormId());
        Map<String, Object> ctx = (Map<String, Object>) picker.getCustomParam("context");
        // The picker's form key is the entity passed as "entity".
        assertEquals(number, ((Map<String, Object>) ctx.get("nodeProperties")).get("formKey"));

        Map<String, Object> op = new HashMap<>();
        op.put("name", "Audit");
        op.put("number", "audit");
        IFormView child = SessionManager.getCurrent().getView(picker.getPageId());
        child.returnDataToParent(op);
        child.close();

        view.getControl("btnok").click();
        assertTrue(view.isClosed());
        JSONObject back = (JSONObject) view.getReturnData();
        assertEquals("audit", back.get("operation"));
        assertEquals("Audit", back.get("operationname"));
        // The event entity comes back as given by the "entity" parameter, along with the chosen
        // range.
        assertEquals(number, back.get("evententity"));
        assertEquals("currententity", back.get("entityrange"));
    }

    @Test
    void aSavedAnyEntityDefinitionReopensWithItsOperation() {
        String number = "evt_service";

        FormShowParameter p = new FormShowParameter();
        p.setFormId("evt_entityrelation");
        // A stored config for "anyentity" with an upstream relation and the audit operation.
        p.setCustomParam("config", "{\"entityrange\":\"anyentity\",\"evententity\":\"" + number
            + "\",\"targetentity\":\"" + number + "\",\"relationtype\":\"upStream\","
            + "\"operation\":\"audit\",\"operationname\":\"Audit\"}");
        FormView view = new FormView(p);
        view.bindPlugins();
        assertTrue(view.open());
        // The range, operation number and name are expected back in their fields right after
        // opening.
        assertEquals("anyentity", view.getModel().getValue("entityrange"));
        assertEquals("audit", view.getModel().getValue("operation"));
        assertEquals("Audit", view.getModel().getValue("operationname"));
    }
}
