/*
 * Tests the role list's personnel-validity and reset-approver toolbar items against roles saved by
 * the test itself. Each test saves its own organisation, users and wf_role records, and saves a
 * perm_userperm record for the signed-in user. It then opens a list view with one role selected,
 * clicks a toolbar item and checks the message kind, the form shown or the role as stored. The
 * random KEY keeps numbers and names apart from other runs. The after-each hook signs the
 * administrator back in, so the rightless sign-in of the first test does not carry into the next.
 */
package kd.bos.workflow.design.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Launcher;
import kd.bos.host.TestUsers;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The workflow role list: checking that the people of the chosen roles are valid. */
class WorkflowRoleListPluginTest {
    /**
     * Eight hex characters of a random UUID, taken after the dashes are removed. They are added to
     * role numbers and to org and user names, and are shared by both tests of one run.
     */
    private static final String KEY = UUID.randomUUID().toString().replace("-", "").substring(0, 8);

    @BeforeAll
    static void boot() {
        // Runs once before any test, since every test uses the service helpers and MVC views.
        Launcher.boot();
    }

    /**
     * Saves the object as a one-element batch and returns the same instance, so a call can be
     * chained as in save(role).getPkValue().
     */
    private static DynamicObject save(DynamicObject o) {
        SaveServiceHelper.save(new DynamicObject[] {o});
        return o;
    }

    /**
     * Builds and saves a wf_role with a single roleentry row that pairs org with user, and returns
     * its primary key. Passing a null org leaves that row without an organisation, which is how
     * the first test gets a role whose personnel check fails.
     */
    private static Object role(DynamicObject org, DynamicObject user) {
        DynamicObject role = BusinessDataServiceHelper.newDynamicObject("wf_role");
        role.set("number", "r" + KEY);
        role.set("name", "Role " + KEY);
        DynamicObjectCollection entries = role.getDynamicObjectCollection("roleentry");
        DynamicObject row = entries.addNew();
        row.set("org", org);
        row.set("user", user);
        return save(role).getPkValue();
    }

    /**
     * Opens the wf_role list on the bos_list form with its plugins bound and fails the test if
     * opening is refused. It selects only the given role, so the next toolbar click acts on that
     * role alone.
     */
    private static ListView openWith(Object roleId) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId("wf_role");
        ListView view = new ListView(p);
        view.bindPlugins();
        assertTrue(view.open());
        view.selectRows(List.of(roleId));
        return view;
    }

    @AfterEach
    void signBackIn() {
        // Restores the administrator after each test, because the first test signs in without
        // rights and saves permissions for that user.
        TestUsers.signInAsAdministrator();
    }

    @Test
    void personnelValidityNeedsTheRightThenReportsRolesWithMissingPeople() {
        // Signed in without rights, so the first click below must be answered with a tip until the
        // permission record exists.
        TestUsers.signInWithoutRights();
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("name", new OrmLocaleValue("Org " + KEY));
        save(org);
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("name", new OrmLocaleValue("User " + KEY));
        user.set("enable", true);
        save(user);
        Object goodRole = role(org, user);
        Object badRole = role(null, user);

        ListView refused = openWith(goodRole);
        refused.getControl("toolbarap").itemClick("personnelvalidity", "personnelvalidity");
        assertEquals("tip", refused.getMessages().get(0).getKind());

        // Saves a permission record on wf_role for the current user. Only after this save does the
        // same click on the good role report success.
        DynamicObject perm = BusinessDataServiceHelper.newDynamicObject("perm_userperm");
        perm.set("user", BusinessDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(), "bos_user"));
        perm.set("appid", "a479ec06000000ac");
        perm.set("entitynumber", "wf_role");
        perm.set("permitemid", "47150e89000000ac");
        save(perm);

        // The good role has both an org and an enabled user, so the check ends in a success
        // message.
        ListView good = openWith(goodRole);
        good.getControl("toolbarap").itemClick("personnelvalidity", "personnelvalidity");
        assertEquals("success", good.getMessages().get(0).getKind());

        // The role without an organisation opens wf_roleverificationresult with failedResult 1 and
        // a JSON error list. The list's first entry carries the role number r plus KEY.
        ListView bad = openWith(badRole);
        bad.getControl("toolbarap").itemClick("personnelvalidity", "personnelvalidity");
        FormShowParameter result = bad.getShownForms().get(0);
        assertEquals("wf_roleverificationresult", result.getFormId());
        assertEquals(Integer.valueOf(1), result.getCustomParam("failedResult"));
        assertEquals("r" + KEY, JSON.parseArray(result.getCustomParam("errorMessages")).getJSONObject(0).getString("number"));
    }

    @Test
    void resetApproverPutsTheNewApproverInTheSelectedRole() {
        // Two users: before is in the role at first, and after should hold its entry once the
        // reset is done.
        DynamicObject before = BusinessDataServiceHelper.newDynamicObject("bos_user");
        before.set("name", new OrmLocaleValue("Before " + KEY));
        save(before);
        DynamicObject after = BusinessDataServiceHelper.newDynamicObject("bos_user");
        after.set("name", new OrmLocaleValue("After " + KEY));
        save(after);
        Object roleId = role(null, before);
        // Saves a wf_role permission record for the current user before the list is opened.
        DynamicObject perm = BusinessDataServiceHelper.newDynamicObject("perm_userperm");
        perm.set("user", BusinessDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(), "bos_user"));
        perm.set("appid", "a479ec06000000ac");
        perm.set("entitynumber", "wf_role");
        perm.set("permitemid", "/AGOO46A0IE8");
        save(perm);

        ListView list = openWith(roleId);
        list.getControl("toolbarap").itemClick("resetapprover", "resetapprover");
        // The reset dialog is looked up in the session by the page id of the first form the list
        // showed.
        FormView dialog = (FormView) SessionManager.getCurrent().getView(list.getShownForms().get(0).getPageId());
        // OK with both approver fields empty is answered with a tip, and the same dialog is used
        // again below.
        dialog.getControl("btnok").click();
        assertEquals("tip", dialog.getMessages().get(0).getKind());
        dialog.getModel().setValue("originalapprover", before.getPkValue());
        dialog.getModel().setValue("approver", after.getPkValue());
        // With the original and new approver set, OK closes the dialog, and the list's latest
        // message is a success.
        dialog.getControl("btnok").click();
        assertTrue(dialog.isClosed());
        assertEquals("success", list.getMessages().get(list.getMessages().size() - 1).getKind());
        // Reloads the role from storage, so the check sees the saved entry rather than the object
        // built in role().
        DynamicObject role = BusinessDataServiceHelper.loadSingle(roleId, "wf_role");
        assertEquals(after.getPkValue(), role.getDynamicObjectCollection("roleentry").get(0).getDynamicObject("user").getPkValue());
    }
}
