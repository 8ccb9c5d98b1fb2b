/*
 * Tests the value expression dialog. On opening, the expression is proc and OK is refused with a
 * tip. After model.billno is set, the absenum function button wraps it into absenum(model.billno),
 * and a second click unwraps it again. OK then closes the dialog and returns a map whose
 * expression entry is model.billno.
 */
package kd.bos.workflow.taskcenter.plugin.rule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboEdit;
import kd.bos.host.Launcher;
import kd.bos.mvc.form.FormView;

/** The value expression dialog: the enum-text function button wraps and unwraps the expression; OK on the bare root is refused, on a field returns it. */
class WfValExpressionPluginTest {

    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    @Test
    void bareRootIsRefusedFunctionTogglesAndOkReturnsTheField() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("wf_valexpression");
        FormView view = new FormView(p);
        view.bindPlugins();
        assertTrue(view.open());
        // Messages raised while opening are cleared, so the first message checked is the one from
        // the refused OK.
        view.getMessages().clear();
        assertEquals("proc", view.getModel().getValue("expression"));

        // OK on the bare root proc must give a tip and keep the view open.
        view.getControl("confirm").click();
        assertEquals("tip", view.getMessages().get(0).getKind(), String.valueOf(view.getMessages()));
        assertFalse(view.isClosed());

        view.getModel().setValue("expression", "model.billno");
        // The button toggles: one click adds the absenum wrapper and the next removes it, giving
        // back the exact text.
        view.getControl("absenum_function").click();
        assertEquals("absenum(model.billno)", view.getModel().getValue("expression"));
        view.getControl("absenum_function").click();
        assertEquals("model.billno", view.getModel().getValue("expression"));

        view.getControl("confirm").click();
        assertTrue(view.isClosed());
        // The return data is a map; only its expression entry is checked.
        assertEquals("model.billno", ((Map<?, ?>) view.getReturnData()).get("expression"));
    }
}
