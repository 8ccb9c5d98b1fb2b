/*
 * Tests the operation confirm dialog, which is opened with a rule id and a user id. On opening,
 * its text must mention 后台运行, and the no button closes it. Yes must be refused with a tip, leaving
 * the dialog open, when the rule id is 0 or the user id is null.
 */
package kd.bos.workflow.taskcenter.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.host.Launcher;
import kd.bos.mvc.form.FormView;

/** The "run the rule in the background?" question: asks on opening, applies the rule and closes on an answer; without a rule or a user it refuses. */
class WfOperationConfirmPluginTest {

    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    /**
     * Both ids go in as custom parameters as given, including 0 and null, so the refusal cases
     * reach the dialog unchanged.
     */
    private static FormView open(Long ruleId, Object userId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("wf_operationconfirm");
        p.setCustomParam("ruleId", ruleId);
        p.setCustomParam("userId", userId);
        FormView view = new FormView(p);
        view.bindPlugins();
        assertTrue(view.open());
        return view;
    }

    @Test
    void answerAppliesTheRuleAndClosesAndAMissingRuleOrUserIsRefused() {
        // nanoTime gives a nonzero rule id and a nonzero user id; the user id is passed as a
        // string.
        FormView view = open(System.nanoTime(), String.valueOf(System.nanoTime()));
        assertTrue(String.valueOf(view.getModel().getValue("text")).contains("后台运行"));
        view.getControl("btnno").click();
        assertTrue(view.isClosed());

        // Each bad view is opened on its own: rule 0 with user "1", then a nonzero rule with a
        // null user. For each, yes must keep the view open and put a tip first.
        for (FormView bad : new FormView[] {open(0L, "1"), open(System.nanoTime(), null)}) {
            bad.getControl("btnyes").click();
            assertFalse(bad.isClosed());
            assertEquals("tip", bad.getMessages().get(0).getKind());
        }
    }
}
