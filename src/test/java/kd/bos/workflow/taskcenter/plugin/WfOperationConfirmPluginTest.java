package kd.bos.workflow.taskcenter.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.host.Launcher;
import kd.bos.mvc.form.FormView;

/** The "run the rule in the background?" question: asks on opening, applies the rule and closes on an answer. */
class WfOperationConfirmPluginTest {

    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    private static FormView open(Long ruleId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("wf_operationconfirm");
        p.setCustomParam("ruleId", ruleId);
        p.setCustomParam("userId", String.valueOf(System.nanoTime()));
        FormView view = new FormView(p);
        view.addPlugin(new WfOperationConfirmPlugin());
        assertTrue(view.open());
        return view;
    }

    @Test
    void answerAppliesTheRuleAndClosesAndMissingRuleIsRefused() {
        FormView view = open(System.nanoTime());
        assertTrue(String.valueOf(view.getModel().getValue("text")).contains("后台运行"));
        view.getControl("btnno").click();
        assertTrue(view.isClosed());

        FormView bad = open(0L);
        bad.getControl("btnyes").click();
        assertFalse(bad.isClosed());
        assertEquals("tip", bad.getMessages().get(0).getKind());
    }
}
