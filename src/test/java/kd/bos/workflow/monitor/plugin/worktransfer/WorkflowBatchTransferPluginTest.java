/*
 * Opens the wf_batchtransfer dialog in role mode for a user who holds one place in a saved
 * workflow role, then presses OK twice. With no receiver, the click must post an error and leave
 * the dialog open. With a receiver set, it must close the dialog, return data carrying a title,
 * and store the receiver in the role's entry.
 */
package kd.bos.workflow.monitor.plugin.worktransfer;

import static kd.bos.host.TestFlows.newUser;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Launcher;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The batch hand-over dialog: a receiver is required; a user's workflow role places go to the receiver. */
class WorkflowBatchTransferPluginTest {
    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    /**
     * Each call builds a fresh view from string custom parameters, binds its plugins before
     * opening, and fails the test if opening is refused.
     */
    private static FormView open(long from, Object roleId) {
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId("wf_batchtransfer");
        p.setCustomParam("transferId", String.valueOf(from));
        p.setCustomParam("type", "role");
        p.setCustomParam("pkIds", String.valueOf(roleId));
        FormView view = new FormView(p);
        view.bindPlugins();
        assertTrue(view.open());
        return view;
    }

    @Test
    void aUsersRolePlacesGoToTheReceiver() {
        long from = newUser();
        long to = newUser();
        // A role with a single roleentry row for the handing-over user; number and name embed that
        // user's id so repeated runs stay distinct.
        DynamicObject role = BusinessDataServiceHelper.newDynamicObject("wf_role");
        role.set("number", "r" + from);
        role.set("name", "Role " + from);
        role.getDynamicObjectCollection("roleentry").addNew().set("user", BusinessDataServiceHelper.loadSingle(from, "bos_user"));
        SaveServiceHelper.save(new DynamicObject[] {role});

        FormView empty = open(from, role.getPkValue());
        empty.getControl("btnok").click();
        assertEquals("error", empty.getMessages().get(0).getKind());
        assertFalse(empty.isClosed());

        FormView view = open(from, role.getPkValue());
        view.getModel().setValue("resetparticipate", String.valueOf(to));
        view.getControl("btnok").click();
        assertTrue(view.isClosed());
        assertNotNull(((Map<?, ?>) view.getReturnData()).get("title"));
        // Reloads the role from storage, so the check sees what the transfer saved and not the
        // in-memory object.
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(role.getPkValue(), "wf_role");
        DynamicObject user = (DynamicObject) stored.getDynamicObjectCollection("roleentry").get(0).get("user");
        assertEquals(to, ((Number) user.getPkValue()).longValue());
    }
}
