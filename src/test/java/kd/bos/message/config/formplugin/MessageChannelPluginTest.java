/*
 * Drives the msg_channel bill form through BillView. Each test opens a new channel (ADDNEW) or a
 * stored one (EDIT), sets model values, then invokes save or clicks controls. It checks the stored
 * row, the messages, the dialogs shown and the confirmations asked. The public-account test also
 * goes through the child dialog's view, fetched from the session, to return data to the parent.
 */
package kd.bos.message.config.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Launcher;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.bill.BillView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The channel screen: mail password kept hidden, unique names, public accounts added and removed. */
class MessageChannelPluginTest {
    /**
     * A random eight-character suffix, so channel numbers and names are unique across runs sharing
     * one database.
     */
    private static final String KEY = UUID.randomUUID().toString().replace("-", "").substring(0, 8);

    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    /**
     * For a new channel, the blank number and name and the "email" category are set between
     * beginInit and endInit, before plugins are bound. They therefore act as initial data, not
     * user edits. A non-null key opens the stored row for editing instead.
     */
    private static BillView open(Object pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("msg_channel");
        p.setPkId(pk);
        p.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        BillView view = new BillView(p);
        if (pk == null) {
            view.getModel().beginInit();
            view.getModel().setValue("number", "");
            view.getModel().setValue("name", new OrmLocaleValue(""));
            view.getModel().setValue("category", "email");
            view.getModel().endInit();
        }
        view.bindPlugins();
        assertTrue(view.open());
        return view;
    }

    @Test
    void aNewMailChannelIsSavedWithItsPasswordHiddenAndShownInClearWhenOpened() {
        BillView view = open(null);
        view.getModel().setValue("number", "mail" + KEY);
        view.getModel().setValue("name", new OrmLocaleValue("Mail" + KEY));
        view.getModel().setValue("password", "secret");
        OperationResult result = view.invokeOperation("save");
        assertTrue(result.isSuccess(), view.getMessages().toString());
        Object pk = result.getSuccessPkIds().get(0);
        // Only proves that the password is not stored as typed. Reopening the row must still show
        // "secret" in clear, with the number locked and the data not marked changed.
        String stored = BusinessDataServiceHelper.loadSingle(pk, "msg_channel").getString("password");
        assertFalse("secret".equals(stored));

        BillView edit = open(pk);
        assertEquals("secret", edit.getModel().getValue("password"));
        assertFalse(edit.getControl("number").isEnable());
        assertFalse(edit.getModel().getDataChanged());
    }

    @Test
    void aSecondChannelWithATakenNameIsRefused() {
        // The taken name is saved straight through SaveServiceHelper, bypassing the form. The form
        // save then uses a different number but the same name and must fail, with an "error" as
        // the first message.
        DynamicObject taken = BusinessDataServiceHelper.newDynamicObject("msg_channel");
        taken.set("number", "t" + KEY);
        taken.set("name", new OrmLocaleValue("Taken" + KEY));
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {taken});

        BillView view = open(null);
        view.getModel().setValue("number", "u" + KEY);
        view.getModel().setValue("name", new OrmLocaleValue("Taken" + KEY));
        assertFalse(view.invokeOperation("save").isSuccess());
        assertEquals("error", view.getMessages().get(0).getKind());
    }

    @Test
    void aPublicAccountIsAddedThroughItsDialogAndRemovedAfterConfirmation() {
        BillView view = open(null);
        // The add button is clicked after the category is set to mobileApp and the app to
        // dingTalk.
        view.getModel().setValue("category", "mobileApp");
        view.getModel().setValue("mobileapp", "dingTalk");
        view.getControl("pubaccaddnew").click();
        // The first shown form must be the msg_appconfig dialog. Its view is looked up by page id,
        // returns a JSON account to the parent and is closed. The parent then holds the account in
        // mobileappconfig and one pubacclist row.
        FormShowParameter dialog = view.getShownForms().get(0);
        assertEquals("msg_appconfig", dialog.getFormId());
        IFormView child = SessionManager.getCurrent().getView(dialog.getPageId());
        child.returnDataToParent("{\"pubaccnumber\":\"p" + KEY + "\",\"pubaccname\":\"Pub\"}");
        child.close();
        assertTrue(((String) view.getModel().getValue("mobileappconfig")).contains("p" + KEY));
        assertEquals(1, view.getModel().getEntryRowCount("pubacclist"));

        ((EntryGrid) view.getControl("pubacclist")).getEntryState().setFocusRow(0);
        // The focus row is set first, so delete acts on row 0. The confirmation is answered with a
        // callback id joining "pubaccdelete" and the account number with "&&". After Yes,
        // mobileappconfig is the empty JSON array "[]".
        view.getControl("pubaccdelete").click();
        assertEquals(1, view.getConfirmations().size());
        view.answerConfirm("pubaccdelete&&p" + KEY, MessageBoxResult.Yes, "Yes");
        assertEquals("[]", view.getModel().getValue("mobileappconfig"));
    }
}
