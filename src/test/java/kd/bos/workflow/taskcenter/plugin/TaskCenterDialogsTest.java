/*
 * Drives task centre lists and dialogs through ListView and FormView on live flows over bos_user
 * bills. startFlow deploys a flow whose steps are all assigned to one approver and returns the UT2
 * task once jobs made it. Tests switch RequestContext to that user, click in the calling view, get
 * the dialog it opened with shown, then check the dialog and the workflow tables. The signed-in
 * user is shared state, which back restores to the administrator after each test. folder reads a
 * user's custom folder from the task service, independent of the UI.
 */
package kd.bos.workflow.taskcenter.plugin;

import static kd.bos.host.TestFlows.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Launcher;
import kd.bos.host.TestUsers;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.workflow.component.WFNavigationBar;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterNavigationEntity;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/** The task centre's dialogs and lists, each opened from its caller on live tasks of a user other than the administrator. */
class TaskCenterDialogsTest {
    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    @AfterEach
    void back() {
        TestUsers.signInAsAdministrator();
    }

    /**
     * Returns a shape plus its outgoing flow "f"+id to next, joined by a comma; for example
     * node("UT2", "UserTask", part, "UT3") gives UT2 then fUT2 pointing to UT3. Only AuditTask
     * nodes get the two decisions, Consent (approve) and Reject (reject).
     */
    private static String node(String id, String stencil, String part, String next) {
        String decisions = "AuditTask".equals(stencil) ? "\"decisionOptions\":[{\"id\":\"d1\",\"number\":\"Consent\",\"name\":\"同意\","
                + "\"auditType\":\"approve\"},{\"id\":\"d2\",\"number\":\"Reject\",\"name\":\"驳回\",\"auditType\":\"reject\"}]," : "";
        return shape(id, stencil, "\"name\":\"" + id + "\"," + decisions + part, "f" + id) + "," + shape("f" + id, "SequenceFlow", "", next);
    }

    /** Deploys start - submit - UT2 (second) - UT3 (approval) - end for bos_user, started by the current user; the task at UT2. */
    static Long startFlow(long approver, String second) throws InterruptedException {
        // Uses bill id "1" when the test does not care which bos_user bill the flow runs on.
        return startFlow(approver, second, "1");
    }

    /** As above, for the bos_user bill of the given id. */
    static Long startFlow(long approver, String second, String bill) throws InterruptedException {
        String part = participant(approver);
        // The second argument chooses UT2's stencil, letting a test make the returned to-do either
        // an approval or a plain user task.
        String key = deploy("tc" + System.nanoTime(), "审批流", "bos_user", "", shape("Start", "StartSignalEvent", "\"name\":\"开始\"", "f1"),
                shape("f1", "SequenceFlow", "", "UT1"), node("UT1", "UserTask", part, "UT2"), node("UT2", second, part, "UT3"),
                node("UT3", "AuditTask", part, "End"), shape("End", "EndNoneEvent", ""));
        // The starter is whoever is signed in at call time, so a caller may switch users first.
        signal(key, "bos_user", bill, RequestContext.get().getUserId());
        // Finds the instance by the fresh deployment key through its process definition, taking
        // the root execution, so only this call's instance can match.
        Long procInstId = query("select e.fid from t_wf_execution e join t_wf_procdef d on d.fid = e.fprocdefid where d.fkey = ? and e.fparentid = 0", key);
        return runJobsUntil(() -> query("select fid from t_wf_task where fprocinstid = ? and ftaskdefid = 'UT2'", procInstId));
    }

    static long user() {
        // Takes the id of a user without rights, then signs the administrator back in so the
        // caller continues as administrator.
        long id = TestUsers.signInWithoutRights();
        TestUsers.signInAsAdministrator();
        return id;
    }

    /** The to-do list of the signed-in user with the tasks selected. */
    static ListView toDoList(Long... taskIds) {
        // A bos_list over the wf_task bill is the signed-in user's to-do list; the selection is
        // set only after the list has opened.
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId("wf_task");
        ListView list = new ListView(p);
        list.bindPlugins();
        assertTrue(list.open());
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Long id : taskIds) {
            rows.add(new ListSelectedRow(id));
        }
        list.setSelectedRows(rows);
        return list;
    }

    static FormView shown(FormView parent, String formId) {
        // The most recently shown form must be the expected one; its page id then fetches the live
        // view from the current session.
        FormShowParameter p = parent.getShownForms().get(parent.getShownForms().size() - 1);
        assertEquals(formId, p.getFormId());
        return (FormView) SessionManager.getCurrent().getView(p.getPageId());
    }

    private static String procInst(Long taskId) {
        return String.valueOf(query("select fprocinstid from t_wf_task where fid = ?", taskId));
    }

    @Test
    void batchApprovalMovesTheApprovalTasksOnAndCountsAUserTaskAsFailed() throws InterruptedException {
        long approver = user();
        // Two approval to-dos and one user task are selected together for batch approval.
        Long t1 = startFlow(approver, "AuditTask"), t2 = startFlow(approver, "AuditTask"), t3 = startFlow(approver, "UserTask");
        String p1 = procInst(t1), p2 = procInst(t2);
        RequestContext.get().setUserId(String.valueOf(approver));
        ListView list = toDoList(t1, t2, t3);
        list.getControl("toolbarap").itemClick("btnbatchapprove", "btnbatchapprove");
        // Answering Yes to the confirmation lets the batch approval page open.
        list.answerConfirm("approvalPageForBatchcallback", MessageBoxResult.Yes, null);
        FormView page = shown(list, "wf_approvalpage_batch");
        page.getModel().setValue("auditmessage", new LocaleString("同意"));
        page.getControl("btnok").click();
        assertTrue(page.isClosed());
        String shown = list.getMessages().get(list.getMessages().size() - 1).getText();
        // The result message must report two successes and one failure, naming the non-approval
        // task as the reason.
        assertTrue(shown.startsWith("成功:2条，失败:1条，") && shown.contains("非审批类任务"), shown);
        for (String p : new String[] {p1, p2}) {
            // procInst returns a String, so it is turned back into a Long; each approved instance
            // must reach UT3.
            assertNotNull(runJobsUntil(() -> query("select fid from t_wf_task where fprocinstid = ? and ftaskdefid = 'UT3'", Long.valueOf(p))));
        }
    }

    @Test
    void transferMovesBothSelectedToDosAndRefusesAnEmptyReceiver() throws InterruptedException {
        long approver = user(), other = user();
        Long t1 = startFlow(approver, "AuditTask"), t2 = startFlow(approver, "UserTask");
        RequestContext.get().setUserId(String.valueOf(approver));
        ListView list = toDoList(t1, t2);
        list.getControl("toolbarap").itemClick("btntransfer", "btntransfer");
        FormView dialog = shown(list, "wf_transfertohandletask");
        // OK with no receiver chosen must leave the dialog open with a tip.
        dialog.getControl("btnok").click();
        assertFalse(dialog.isClosed());
        assertEquals("tip", dialog.getMessages().get(0).getKind());
        dialog.getModel().setValue("transferuser", other);
        dialog.getControl("btnok").click();
        assertTrue(dialog.isClosed());
        for (Long t : new Long[] {t1, t2}) {
            // Both the approval task and the user task now have the other user as participant.
            assertEquals(other, query("select fuserid from t_wf_participant where ftaskid = ? and ftype = 'participant'", t));
        }
    }

    @Test
    void addSignBeforeGivesTheSignerATaskFirst() throws InterruptedException {
        long approver = user(), signer = user();
        Long taskId = startFlow(approver, "AuditTask");
        String procInstId = procInst(taskId);
        FormView page = approvalPage(taskId, approver);
        // The add-sign button on the approval page opens the wf_addsign dialog.
        page.getControl("toolbarap1").itemClick("btnaddsign", "");
        FormView dialog = shown(page, "wf_addsign");
        dialog.getModel().setValue("addsignusers", String.valueOf(signer));
        dialog.getModel().setValue("addsignmsg", new LocaleString("请先会签"));
        dialog.getControl("btnok").click();
        // The page's messages are the failure text, showing why the add-sign was refused if the
        // page stayed open.
        assertTrue(page.isClosed(), page.getMessages().toString());
        // The signer must get a task in the same process instance.
        assertNotNull(runJobsUntil(() -> query("select t.fid from t_wf_task t join t_wf_participant p on p.ftaskid = t.fid"
                + " where t.fprocinstid = ? and p.fuserid = ?", Long.valueOf(procInstId), signer)));
    }

    @Test
    void runningApplicationsListTheUsersOwnRunningProcessesOnly() throws InterruptedException {
        long starter = user();
        // Started while the administrator is still signed in, so this instance is not the
        // starter's and must not be listed.
        startFlow(starter, "AuditTask");
        RequestContext.get().setUserId(String.valueOf(starter));
        Long mine = Long.valueOf(procInst(startFlow(starter, "AuditTask")));
        Long ended = Long.valueOf(procInst(startFlow(starter, "AuditTask")));
        // Jumping from UT2 to End finishes this instance, leaving one running instance of the
        // starter.
        ServiceFactory.getService(WorkflowService.class).getManagementService().jumpToNode(ended, "End", "UT2");
        assertNotNull(runJobsUntil(() -> query("select fid from t_wf_hiprocinst where fid = ? and fendtime is not null", ended)));
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId("wf_execution_tc");
        ListView list = new ListView(p);
        list.bindPlugins();
        assertTrue(list.open());
        // The list's primary keys, rendered as a string, must be exactly the one running instance.
        assertEquals("[" + mine + "]", list.loadData(0, 20).stream().map(r -> r.getPkValue()).collect(java.util.stream.Collectors.toList()).toString());
    }

    private static FormView center() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("wf_msg_center");
        FormView view = new FormView(p);
        view.bindPlugins();
        assertTrue(view.open());
        return view;
    }

    private static TaskCenterNavigationEntity folder(long userId) {
        // Each test uses a fresh user, so the first folder under "custom" is the one the test just
        // made.
        return ServiceFactory.getService(WorkflowService.class).getTaskService().getMCNavigationData(userId).get("custom").get(0);
    }

    @Test
    void aFolderMadeInTheEditorShowsInTheNavigationTakesTheToDosAndIsRenamed() throws InterruptedException {
        long approver = user();
        startFlow(approver, "AuditTask");
        RequestContext.get().setUserId(String.valueOf(approver));
        FormView center = center();
        WFNavigationBar bar = center.getControl("wfnavigationbarap");
        bar.itemClick(new LinkedHashMap<>(), "addCustomFolder");
        FormView editor = shown(center, "wf_taskfolderedit");
        // OK with no name must keep the editor open.
        editor.getControl("btnok").click();
        assertFalse(editor.isClosed());
        editor.getModel().setValue("name", new LocaleString("报销"));
        editor.getControl("btnok").click();
        assertTrue(editor.isClosed());
        assertEquals("报销", folder(approver).getName().getLocaleValue());
        // The new folder, made with no condition, holds the approver's one to-do.
        assertEquals(1, folder(approver).getCount());

        LinkedHashMap<String, Object> item = new LinkedHashMap<>();
        // The editor returned the new folder's id, which the bar's edit item needs.
        item.put("id", String.valueOf(editor.getReturnData()));
        bar.itemClick(item, "updateCustomFolder");
        FormView rename = shown(center, "wf_taskfolderedit");
        // The rename editor opens prefilled with the folder's current name.
        assertEquals("报销", String.valueOf(rename.getModel().getValue("name")));
        rename.getModel().setValue("name", new LocaleString("差旅"));
        rename.getControl("btnok").click();
        assertEquals("差旅", folder(approver).getName().getLocaleValue());
    }

    @Test
    void aRuleMadeInTheRuleListMovesTheMatchingToDosIntoItsFolder() throws InterruptedException {
        long approver = user(), other = user();
        // The two flows run on the bos_user bills whose ids are the two users' ids, so the rule
        // can tell them apart.
        startFlow(approver, "AuditTask", String.valueOf(approver));
        startFlow(approver, "AuditTask", String.valueOf(other));
        RequestContext.get().setUserId(String.valueOf(approver));
        FormView center = center();
        ((WFNavigationBar) center.getControl("wfnavigationbarap")).itemClick(new LinkedHashMap<>(), "addCustomFolder");
        FormView editor = shown(center, "wf_taskfolderedit");
        editor.getModel().setValue("name", new LocaleString("其他"));
        // A condition matching no business key keeps the folder empty until the rule moves a to-do
        // in.
        editor.getModel().setValue("condition", "_businessKey_ == 'none'");
        editor.getControl("btnok").click();
        assertEquals(0, folder(approver).getCount());

        ((WFNavigationBar) center.getControl("wfnavigationbarap")).itemClick(new LinkedHashMap<>(), "setAutoRuler");
        FormView rules = shown(center, "wf_taskrulelist");
        rules.getControl("btnadd").click();
        // Adding a rule with no condition or folder is refused with a tip.
        assertEquals("tip", rules.getMessages().get(0).getKind());
        rules.getControl("btnexpression").click();
        FormView expression = shown(rules, "wf_valexpression");
        // The expression editor writes "model.number" into the rule's condition, which is then
        // extended into a comparison with 'u' followed by the other user's id.
        expression.getModel().setValue("expression", "model.number");
        expression.getControl("confirm").click();
        rules.getModel().setValue("condition", rules.getModel().getValue("condition") + " == 'u" + other + "'");
        rules.getModel().setValue("folder", editor.getReturnData());
        rules.getControl("btnadd").click();
        // The filled-in rule is added as the list's single row.
        assertEquals(1, rules.getModel().getEntryRowCount("ruleentry"));
        // Executing the rules closes the list and moves the one matching to-do into the folder, so
        // its count goes from 0 to 1.
        rules.getControl("btnexecute").click();
        assertTrue(rules.isClosed());
        assertEquals(1, folder(approver).getCount());
    }
}
