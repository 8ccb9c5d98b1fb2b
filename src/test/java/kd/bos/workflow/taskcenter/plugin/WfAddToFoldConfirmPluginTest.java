package kd.bos.workflow.taskcenter.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.host.Launcher;
import kd.bos.mvc.form.FormView;

/** The "move to folder in the background?" question: asks on opening; without a folder the answer is refused. */
class WfAddToFoldConfirmPluginTest {

    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    @Test
    void openingAsksAndAnAnswerWithoutAFolderIsRefused() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("wf_addtofoldconfirm");
        p.setCustomParam("userId", System.nanoTime());
        FormView view = new FormView(p);
        view.addPlugin(new WfAddToFoldConfirmPlugin());
        assertTrue(view.open());
        assertTrue(String.valueOf(view.getModel().getValue("textfield")).contains("后台运行"));

        view.getControl("btnok").click();
        assertFalse(view.isClosed());
        assertEquals("tip", view.getMessages().get(0).getKind());
    }
}
