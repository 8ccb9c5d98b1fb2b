/*
 * Opens the bill flow attribute settings form in a view that records shown forms and messages,
 * signed in as a user without rights. Clicking the subject before any bill is picked only adds a
 * message. A bill returned from the picker fills the bill name and the main field items, and after
 * that the subject click opens the subject form for that bill's id. Saving then keeps the form
 * open with a second message, and cancel closes it. The administrator is signed in again after
 * each test, so later tests do not run without rights.
 */
package kd.bos.workflow.management.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.host.Launcher;
import kd.bos.host.TestUsers;
import kd.bos.mvc.form.FormView;

/** Bill flow attributes: the subject needs a bill first; the main field offers only plain fields; saving needs the right; cancel closes. */
class BillFlowAttrSettingsPluginTest {
    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    @AfterEach
    void signBackIn() {
        TestUsers.signInAsAdministrator();
    }

    @Test
    void newSettingPicksABillButCannotBeSavedWithoutTheRight() {
        TestUsers.signInWithoutRights();
        FormShowParameter p = new FormShowParameter();
        p.setFormId("wf_billflowattrsettings");
        FormView view = new FormView(p);
        view.bindPlugins();
        assertTrue(view.open());

        view.getControl("sv_customsubject").click();
        // With no bill chosen, the subject click opens no form and adds exactly one message.
        assertTrue(view.getShownForms().isEmpty());
        assertEquals(1, view.getMessages().size());

        Map<String, Object> bill = new HashMap<>();
        // A nanoTime value gives a bill id that differs on each run. The subject form must later
        // receive exactly this id.
        bill.put("id", String.valueOf(System.nanoTime()));
        bill.put("number", "bos_devportal_bizapp");
        bill.put("name", "App");
        view.getControl("entrabillname").click();
        // The picker is the first shown form. returnDataToParent hands the map back to the
        // settings form as the picked bill.
        IFormView picker = view.getView(view.getShownForms().get(0).getPageId());
        picker.returnDataToParent(bill);
        picker.close();
        assertEquals("App", view.getModel().getValue("entrabillname"));
        // The combo items are compared as the printed list of their values, so both the values and
        // their order have to match.
        assertEquals("[id, number, name]", ((ComboEdit) view.getControl("mainfield")).getComboItems().stream().map(i -> i.getValue()).toList().toString());

        view.getControl("sv_customsubject").click();
        // The subject form is the second shown form, after the picker at index 0.
        FormShowParameter subject = view.getShownForms().get(1);
        assertEquals("wf_tasksubject", subject.getFormId());
        assertEquals(bill.get("id"), subject.getCustomParam("entityId"));

        view.getModel().setValue("sv_customsubject", "Subject");
        view.getControl("btnok").click();
        assertFalse(view.isClosed());
        // The refusal is the second message; the first came from the subject click made before a
        // bill was picked.
        assertTrue(view.getMessages().get(1).getText().contains("权限"));

        view.getControl("btncancel").click();
        assertTrue(view.isClosed());
    }
}
