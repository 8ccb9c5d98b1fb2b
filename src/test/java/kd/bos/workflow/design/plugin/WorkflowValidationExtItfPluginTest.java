/*
 * Opens the validation-interface dialog for bos_user directly and walks one path through it. OK
 * with no operation gives a tip and keeps the dialog open. The operation button opens
 * wf_formoperation. A pick whose number is rejected only adds a message, while a valid pick fills
 * the field so that OK closes the dialog and returns the operation number.
 */
package kd.bos.workflow.design.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.host.Launcher;
import kd.bos.mvc.form.FormView;

/** The validation interface dialog: an operation is picked, checked and returned to the caller. */
class WorkflowValidationExtItfPluginTest {

    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    /**
     * Builds the map a closed operation picker hands back, keyed by name and number.
     */
    private static Map<String, Object> op(String name, String number) {
        Map<String, Object> m = new HashMap<>();
        m.put("name", name);
        m.put("number", number);
        return m;
    }

    @Test
    void aPickedOperationWithAValidNumberIsReturned() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("wf_validationextitf");
        p.setCustomParam("entityNumber", "bos_user");
        FormView view = new FormView(p);
        view.bindPlugins();
        // The plugin instance is taken from the bound view so its callback can be called directly
        // below.
        WorkflowValidationExtItfPlugin plugin = DesignerScreens.plugin(view, WorkflowValidationExtItfPlugin.class);
        TextEdit operation = view.getControl("operation");
        assertTrue(view.open(), view.getMessages().toString());
        assertEquals("operation", view.getModel().getValue("type"));
        assertTrue(view.getControl("panel_operation").isVisible());

        view.getControl("btnok").click();
        assertEquals("tip", view.getMessages().get(0).getKind());
        assertFalse(view.isClosed());

        operation.buttonClick();
        assertEquals("wf_formoperation", view.getShownForms().get(view.getShownForms().size() - 1).getFormId());
        // The number audit-1 is rejected and adds a second message after the earlier tip.
        plugin.closedCallBack(new ClosedCallBackEvent(view, "operation", op("审核", "audit-1")));
        assertEquals(2, view.getMessages().size());
        // The number audit is accepted, and the field then shows the operation's name.
        plugin.closedCallBack(new ClosedCallBackEvent(view, "operation", op("审核", "audit")));
        assertEquals("审核", view.getModel().getValue("operation"));

        view.getControl("btnok").click();
        assertTrue(view.isClosed());
        // The dialog returns the operation number, not the name shown in the field.
        assertEquals("audit", view.getReturnData());
    }
}
