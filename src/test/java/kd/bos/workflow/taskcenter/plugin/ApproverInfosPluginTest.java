/*
 * Opens the mobile approver list, wf_approverinfos_mob, with a sign type, a group decision and two
 * approver maps. It checks the labels, the hidden rule control and the entry rows built from the
 * approvers. It then checks that the close flex closes the form.
 */
package kd.bos.workflow.taskcenter.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.host.Launcher;
import kd.bos.mvc.form.FormView;

/** The mobile approver list: or-sign hides the rule; approvers fill rows with name and job number split; close closes. */
class ApproverInfosPluginTest {

    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    /**
     * Builds one approver as the plugin reads it: display name with job number, user string, open
     * id, avatar, name-format flag and the approver's own decision.
     */
    private static Map<String, Object> approver(String assignee, String decision) {
        Map<String, Object> a = new HashMap<>();
        a.put("assignee", assignee);
        a.put("userStr", "1001");
        a.put("openId", "");
        a.put("avatar", "a.png");
        a.put("showUserNameFormat", false);
        a.put("groupDecisionType", decision);
        return a;
    }

    @Test
    void openListsTheApproversAndCloseCloses() {
        List<Map<String, Object>> approvers = new ArrayList<>();
        // The full-width parentheses are the separator the plugin splits on, giving name "Li" and
        // job number "(1001)" in ASCII brackets.
        approvers.add(approver("Li（1001）", "approve"));
        // With a blank assignee and decision "wait", this approver yields no row, yet the count
        // label still counts it: two approvers, one row.
        approvers.add(approver("", "wait"));
        FormShowParameter p = new FormShowParameter();
        p.setFormId("wf_approverinfos_mob");
        // The "huozhe" sign type is the case that hides the rule control.
        p.setCustomParam("signtype", "huozhe");
        // The group decision "reject" chooses the text of the result label.
        p.setCustomParam("groupdecisiontype", "reject");
        p.setCustomParam("approvers", approvers);
        FormView view = new FormView(p);
        view.bindPlugins();
        assertTrue(view.open());

        assertFalse(view.getControl("rule").isVisible());
        assertEquals("已驳回", ((Label) view.getControl("resultinfo")).getText());
        assertEquals("(2人)", ((Label) view.getControl("labelap3")).getText());
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
        assertEquals("Li", view.getModel().getValue("username", 0));
        assertEquals("(1001)", view.getModel().getValue("gonghao", 0));
        // A row whose decision is "approve" gets a state icon path ending in icon_sdfs.png.
        assertTrue(String.valueOf(view.getModel().getValue("userstate", 0)).endsWith("icon_sdfs.png"));

        view.getControl("closeflex").click();
        assertTrue(view.isClosed());
    }
}
