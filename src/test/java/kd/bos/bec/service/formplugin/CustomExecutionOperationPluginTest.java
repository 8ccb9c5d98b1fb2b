/*
 * Tests the execute-operation dialog. The filter grid is disabled and OK is refused until a target
 * entity is set. Setting the entity enables the grid for that entity's number. Clicking the
 * operation field opens the operation picker with the entity as its form key. The picked name and
 * number, along with the entity's id, are returned on OK.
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

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.FilterGrid;
import kd.bos.host.Launcher;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The execute-operation dialog: pick an entity, pick its operation, OK returns both. */
class CustomExecutionOperationPluginTest {
    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    @Test
    void anEntityAndItsChosenOperationAreReturnedOnOk() {
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId("evt_customexecop");
        FormView view = new FormView(p);
        view.bindPlugins();
        assertTrue(view.open());
        FilterGrid grid = view.getControl("filtergridap");
        // With no entity chosen, the filter grid is expected to be disabled.
        assertFalse(grid.isEnable());

        // OK without an entity is expected to give a tip and keep the dialog open.
        view.getControl("btnok").click();
        assertEquals("tip", view.getMessages().get(0).getKind());
        assertFalse(view.isClosed());

        // The entity object is only built in memory with id 4242 and number "my_bill", not saved.
        DynamicObject entity = BusinessDataServiceHelper.newDynamicObject("evt_service");
        entity.set("id", 4242L);
        entity.set("number", "my_bill");
        view.getModel().setValue("targetentity", entity);
        // Setting the entity is expected to enable the grid and point it at the entity's number.
        assertTrue(grid.isEnable());
        assertEquals("my_bill", grid.getEntityNumber());

        view.getControl("operationname").click();
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("wf_formoperation", shown.getFormId());
        Map<?, ?> ctx = (Map<?, ?>) shown.getCustomParam("context");
        // The picker gets the entity number as "formKey" under "nodeProperties" in its "context"
        // parameter.
        assertEquals("my_bill", ((Map<?, ?>) ctx.get("nodeProperties")).get("formKey"));
        IFormView child = SessionManager.getCurrent().getView(shown.getPageId());
        Map<String, Object> op = new HashMap<>();
        op.put("name", "Audit");
        op.put("number", "audit");
        // The picker returns a map with name and number; the number goes into the "operation"
        // field.
        child.returnDataToParent(op);
        child.close();
        assertEquals("audit", view.getModel().getValue("operation"));

        view.getControl("btnok").click();
        JSONObject back = (JSONObject) view.getReturnData();
        // The entity is returned as its id, 4242, not as an object or number.
        assertEquals(4242L, back.get("targetentity"));
        assertEquals("Audit", back.get("operationname"));
        assertEquals("audit", back.get("operation"));
        assertTrue(view.isClosed());
    }
}
