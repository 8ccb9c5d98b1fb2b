/*
 * Opens the task centre form, wf_msg_center, and simulates a click on its navigation bar's
 * "updateCustomFolder" item for a given folder. It checks that exactly one new form was shown: the
 * folder editor, carrying the folder and a close callback.
 */
package kd.bos.workflow.taskcenter.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.host.Launcher;
import kd.bos.mvc.form.FormView;
import kd.bos.workflow.component.WFNavigationBar;

/** The task centre: the navigation bar's "edit folder" item opens the folder editor with the clicked folder. */
class MessageCenterPluginTest {

    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    @Test
    void editFolderItemOpensTheFolderEditorForThatFolder() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("wf_msg_center");
        FormView view = new FormView(p);
        view.bindPlugins();
        assertTrue(view.open());
        WFNavigationBar bar = view.getControl("wfnavigationbarap");

        // The item data the bar passes for a folder: its id and name.
        LinkedHashMap<String, Object> folder = new LinkedHashMap<>();
        folder.put("id", "12345");
        folder.put("name", "Mine");
        // Counting shown forms first lets the check target only the form opened by this click.
        int before = view.getShownForms().size();
        bar.itemClick(folder, "updateCustomFolder");

        List<FormShowParameter> shown = view.getShownForms();
        assertEquals(before + 1, shown.size());
        FormShowParameter editor = shown.get(shown.size() - 1);
        assertEquals("wf_taskfolderedit", editor.getFormId());
        // The Object cast makes String.valueOf pick its Object overload instead of the char[] one
        // for the generic result.
        assertTrue(String.valueOf((Object) editor.getCustomParam("folderValue")).contains("12345"));
        // The editor's close callback uses action id "addCustomFolder" even when it was opened to
        // edit an existing folder.
        assertEquals("addCustomFolder", editor.getCloseCallBack().getActionId());
    }
}
