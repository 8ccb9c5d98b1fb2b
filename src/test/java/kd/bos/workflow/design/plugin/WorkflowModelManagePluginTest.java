/*
 * Signs in without rights, saves a model row directly, and drives the model list. On the selected,
 * not-discarded row, discard is enabled and start is not. Without the permission, discard gives
 * only a tip and no confirmation. After a perm_userperm row is saved for the current user, discard
 * asks once: No keeps the flag false and Yes sets it. Start then restores the row with a success
 * message. AfterEach signs in as administrator again, so later tests do not run without rights.
 */
package kd.bos.workflow.design.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Launcher;
import kd.bos.host.TestUsers;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The process model list: discarding a model needs the right and a Yes; then it can be restored. */
class WorkflowModelManagePluginTest {

    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    private static boolean discarded(Object id) {
        // Loads the stored row on each call, so the asserts see the saved discard flag.
        return BusinessDataServiceHelper.loadSingle(id, "wf_model").getBoolean("discard");
    }

    @AfterEach
    void signBackIn() {
        TestUsers.signInAsAdministrator();
    }

    @Test
    void discardAndRestoreAModel() {
        TestUsers.signInWithoutRights();
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject("wf_model");
        model.set("name", new OrmLocaleValue("Leave process"));
        model.set("type", "AuditFlow");
        model.set("discard", false);
        SaveServiceHelper.save(new DynamicObject[] {model});
        Object id = model.getPkValue();

        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId("wf_model");
        ListView view = new ListView(p);
        view.bindPlugins();
        assertTrue(view.open());
        // Selecting the row sets which buttons are enabled: discard on and start off for a row
        // that is not discarded.
        view.clickRow(new ListSelectedRow(id));
        assertTrue(view.getControl("discard").isEnable());
        assertFalse(view.getControl("start").isEnable());

        view.getControl("toolbarap").itemClick("discard", "discard");
        // Without the permission, the click gives a tip and no confirmation.
        assertEquals("tip", view.getMessages().get(0).getKind());
        assertTrue(view.getConfirmations().isEmpty());

        // A perm_userperm row for the current user and wf_model is saved with fixed app and item
        // ids. After it, the same click asks for confirmation instead of giving a tip.
        DynamicObject perm = BusinessDataServiceHelper.newDynamicObject("perm_userperm");
        perm.set("user", BusinessDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(), "bos_user"));
        perm.set("appid", "a479ec06000000ac");
        perm.set("entitynumber", "wf_model");
        perm.set("permitemid", "4715a0df000000ac");
        SaveServiceHelper.save(new DynamicObject[] {perm});

        view.getControl("toolbarap").itemClick("discard", "discard");
        assertEquals(1, view.getConfirmations().size());
        view.answerConfirm("discard", MessageBoxResult.No, null);
        // No leaves the stored flag unchanged.
        assertFalse(discarded(id));
        view.answerConfirm("discard", MessageBoxResult.Yes, null);
        assertTrue(discarded(id));

        // The row is clicked again so enablement is worked out for the discarded row, which turns
        // start on.
        view.clickRow(new ListSelectedRow(id));
        assertTrue(view.getControl("start").isEnable());
        view.getControl("toolbarap").itemClick("start", "start");
        view.answerConfirm("start", MessageBoxResult.Yes, null);
        assertFalse(discarded(id));
        // The last message, not the first, is checked, because the earlier tip is still in the
        // list.
        assertEquals("success", view.getMessages().get(view.getMessages().size() - 1).getKind());
    }
}
