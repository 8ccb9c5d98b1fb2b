/*
 * Opens the reminder dialog with an execution id and a list of handler names, then checks the
 * fields filled on opening and that cancel closes the dialog.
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

/** The urge dialog: shows the handlers (locked) and a default message; cancel closes it. */
class TaskReminderPluginTest {

    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    @Test
    void openingShowsTheHandlersAndCancelCloses() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("wf_taskreminder");
        p.setCustomParam(TaskReminderPlugin.EXECUTIONID, 4711L);
        // The names end with a trailing comma; the locked handler field is expected to show them
        // without it, as Ann,Bob.
        p.setCustomParam(TaskReminderPlugin.ALLUSERNAME, "Ann,Bob,");
        FormView view = new FormView(p);
        view.bindPlugins();
        assertTrue(view.open());

        assertEquals("Ann,Bob", view.getModel().getValue("taskdealperson"));
        assertFalse(view.getControl("taskdealperson").isEnable());
        // The execution id is given as the long 4711 but is expected in the page cache as the
        // string "4711".
        assertEquals("4711", view.getPageCache().get(TaskReminderPlugin.EXECUTIONID));
        // The default message is read through String.valueOf, so a null value gives "null" and
        // fails the check instead of throwing.
        assertTrue(String.valueOf(view.getModel().getValue("reminder_msg")).contains("尽快处理"));

        view.getControl("btncancel").click();
        assertTrue(view.isClosed());
    }
}
