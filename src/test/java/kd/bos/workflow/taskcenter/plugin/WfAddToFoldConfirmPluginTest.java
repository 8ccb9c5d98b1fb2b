package kd.bos.workflow.taskcenter.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.host.Launcher;
import kd.bos.mvc.form.FormView;

/** The "move to folder in the background?" question: asks on opening; without a folder or a user the answer is refused. */
class WfAddToFoldConfirmPluginTest {

    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    private static FormView open(Object userId, Object folderId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("wf_addtofoldconfirm");
        p.setCustomParam("userId", userId);
        p.setCustomParam("folderId", folderId);
        FormView view = new FormView(p);
        view.bindPlugins();
        assertTrue(view.open());
        return view;
    }

    @Test
    void openingAsksAndAnAnswerWithoutAFolderOrAUserIsRefused() {
        // Any non-null user id serves here; the folder is null, so the answer is refused.
        FormView view = open(System.nanoTime(), null);
        assertTrue(String.valueOf(view.getModel().getValue("textfield")).contains("后台运行"));
        view.getControl("btnok").click();
        assertFalse(view.isClosed());
        assertEquals("tip", view.getMessages().get(0).getKind());

        FormView noUser = open(null, 5L);
        // Cancel is refused too when the user is missing: both answers check their inputs first.
        noUser.getControl("btncancel").click();
        assertFalse(noUser.isClosed());
        assertEquals("tip", noUser.getMessages().get(0).getKind());
    }
}
