/*
 * Takes instances of a submit, approve and review flow through a withdrawal, node jumps, the
 * withdrawal of an abandoned task, add-signs made on the approval page, and a jump of a suspended
 * instance. The helper start waits until AT1 has a task, so every case begins at the first
 * approval. approveToEnd then approves AT1 and AT2 and requires an ended history row with no
 * dead-letter job. forgetModel drops the cached model, so the steps after it run on a model
 * rebuilt from storage. The helpers share the static task and management services, and the request
 * user is reset to "1" after each test.
 */
package kd.bos.workflow.engine.impl.dynprocess;

import static kd.bos.host.TestFlows.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Launcher;
import kd.bos.host.TestFlows;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.workflow.engine.ManagementService;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;

/** Jumps, withdraws and add-signs on a flow of two approval nodes, each followed on to the end. */
class DynamicFlowTest {

    /**
     * Set once in boot and shared by all tests.
     */
    private static TaskService tasks;
    /**
     * Used for node jumps.
     */
    private static ManagementService management;

    @BeforeAll
    static void boot() {
        Launcher.boot();
        tasks = ProcessEngines.getDefaultProcessEngine().getTaskService();
        management = ProcessEngines.getDefaultProcessEngine().getManagementService();
    }

    @AfterEach
    void backToAdmin() {
        RequestContext.get().setUserId("1");
    }

    /** Deploys start - submit UT1 - AT1 (first) - AT2 (second) - end for bos_user; its key. */
    private static String deploy(long first, long second) {
        // Both approval nodes offer only Consent, the decision that approve() and agree() give.
        String decisions = ",\"decisionOptions\":[{\"number\":\"Consent\",\"name\":\"同意\",\"auditType\":\"approve\"}]";
        return TestFlows.deploy("df" + System.nanoTime(), "审批流", "bos_user", "", shape("Start", "StartSignalEvent", "", "f0"),
                shape("f0", "SequenceFlow", "", "UT1"), shape("UT1", "UserTask", "\"name\":\"提交\"," + participant(1L), "fUT1"),
                shape("fUT1", "SequenceFlow", "", "AT1"), shape("AT1", "AuditTask", "\"name\":\"审批\"," + participant(first) + decisions, "fAT1"),
                shape("fAT1", "SequenceFlow", "", "AT2"), shape("AT2", "AuditTask", "\"name\":\"复核\"," + participant(second) + decisions, "fAT2"),
                shape("fAT2", "SequenceFlow", "", "End"), shape("End", "EndNoneEvent", ""));
    }

    /** Starts the flow for a new bill; the instance once its first approval task is there. */
    private static Long start(String key) throws InterruptedException {
        String bill = String.valueOf(newUser());
        // A new user's id is the bill's business key, so each start has its own bill.
        signal(key, "bos_user", bill, "1");
        // The root execution (fparentid 0) gives the instance id.
        Long procInstId = query("select e.fid from t_wf_execution e join t_wf_procdef d on d.fid = e.fprocdefid where d.fkey = ? and e.fbusinesskey = ?"
                + " and e.fparentid = 0", key, bill);
        // Every instance is returned standing at AT1, which is where approveToEnd begins.
        assertNotNull(task(procInstId, "AT1"));
        return procInstId;
    }

    private static Long task(Long procInstId, String node) throws InterruptedException {
        return runJobsUntil(() -> query("select fid from t_wf_task where fprocinstid = ? and ftaskdefid = ?", procInstId, node));
    }

    private static void approve(Long procInstId, String node, long user) throws InterruptedException {
        // Completes the node's current task with Consent and audit type approve.
        tasks.complete(task(procInstId, node), user, new HashMap<>(Map.of("auditNumber", "Consent", "auditType", "approve")));
    }

    /** As after a restart: the instance's model is built again from what is stored. */
    private static void forgetModel(Long procInstId) {
        ((ProcessEngineConfigurationImpl) ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration()).getDeploymentManager()
                .getProcessDefinitionCache().remove(procInstId);
    }

    /** Approves AT1 and AT2 and checks the instance ended without a dead-letter job. */
    private static void approveToEnd(Long procInstId, long first, long second) throws InterruptedException {
        // AT1 first, then AT2; each call waits for its node's task through task().
        approve(procInstId, "AT1", first);
        approve(procInstId, "AT2", second);
        // The instance counts as ended once its history row has an end time; no dead-letter job
        // may remain.
        assertNotNull(runJobsUntil(() -> query("select fid from t_wf_hiprocinst where fid = ? and fendtime is not null", procInstId)), "ended");
        assertEquals(0L, query("select count(*) from t_wf_deadletterjob where fprocessinstanceid = ?", procInstId));
    }

    @Test
    void afterAWithdrawAJumpOrAnAbandonTheInstanceGoesOnToItsEnd() throws InterruptedException {
        long first = newUser(), second = newUser();
        String key = deploy(first, second);

        Long withdrawn = start(key);
        // Withdraws the finished submit step by its history task id, so UT1 is live again.
        tasks.withdrawTask(query("select fid from t_wf_hitaskinst where fprocinstid = ? and ftaskdefkey = 'UT1'", withdrawn), 1L);
        // Resubmitting UT1 moves the instance back to AT1 for approveToEnd.
        tasks.complete(task(withdrawn, "UT1"), 1L, new HashMap<>(Map.of("auditNumber", "submit")));
        approveToEnd(withdrawn, first, second);

        Long jumped = start(key);
        // The second argument is the target and the third the source: the instance leaves AT1 for
        // AT2.
        management.jumpToNode(jumped, "AT2", "AT1");
        assertNotNull(task(jumped, "AT2"));
        // Back from AT2 to AT1, after which the model is rebuilt, and the instance must still run
        // to its end.
        management.jumpToNode(jumped, "AT1", "AT2");
        forgetModel(jumped);
        approveToEnd(jumped, first, second);

        Long abandoned = start(key);
        // AT1's task id is kept before the approval so it can be withdrawn once the instance
        // stands at AT2.
        Long firstTask = task(abandoned, "AT1");
        approve(abandoned, "AT1", first);
        assertNotNull(task(abandoned, "AT2"));
        // Withdrawing the approved AT1 task brings the instance back to AT1, which approveToEnd
        // approves again.
        tasks.withdrawAbandonTask(firstTask, first);
        approveToEnd(abandoned, first, second);

        // An instance with no dynamic step, run on the same key as the others.
        approveToEnd(start(key), first, second);
    }

    @Test
    void twoSignersAddedBeforeOrAfterApproveOnTheApprovalPageAndTheProcessGoesOnToItsEnd() throws InterruptedException {
        long first = newUser(), second = newUser(), a = newUser(), b = newUser();
        String key = deploy(first, second);
        // Each add-sign type runs on its own instance.
        for (String type : new String[] {"addsignbefore", "addsignafter"}) {
            Long procInstId = start(key);
            FormView page = approvalPage(task(procInstId, "AT1"), first);
            // Clicks the add-sign button in the page toolbar, which shows the add-sign dialog.
            page.getControl("toolbarap1").itemClick("btnaddsign", "");
            // The dialog is the last form the page showed; its view is fetched from the session by
            // page id.
            FormShowParameter shown = page.getShownForms().get(page.getShownForms().size() - 1);
            FormView dialog = (FormView) SessionManager.getCurrent().getView(shown.getPageId());
            dialog.getModel().setValue("addsigntype", type);
            // Both signers go in as one comma-separated value.
            dialog.getModel().setValue("addsignusers", a + "," + b);
            dialog.getModel().setValue("addsignmsg", new LocaleString("请会签"));
            dialog.getControl("btnok").click();
            // For an after-sign, AT1 is approved first so that the signers' tasks follow it.
            if ("addsignafter".equals(type)) {
                agree(task(procInstId, "AT1"), first);
            }
            // The signers' tasks are then looked up and approved on a model rebuilt from the
            // stored add-sign.
            forgetModel(procInstId);
            for (long signer : new long[] {a, b}) {
                Long signerTask = runJobsUntil(() -> query("select t.fid from t_wf_task t join t_wf_participant p on p.ftaskid = t.fid"
                        + " where t.fprocinstid = ? and p.fuserid = ?", procInstId, signer));
                // The signer's task name in the zh_CN locale table must equal AT1's node name.
                assertEquals("审批", DB.query(DBRoute.workflow, "select fname from t_wf_task_l where fid = ? and flocaleid = 'zh_CN'",
                        new Object[] {signerTask}, rs -> rs.next() ? rs.getString(1) : null), "the signer's to-do is named as the node");
                agree(signerTask, signer);
            }
            // For a before-sign, AT1 returns to its approver once both signers have agreed.
            if ("addsignbefore".equals(type)) {
                agree(task(procInstId, "AT1"), first);
            }
            agree(task(procInstId, "AT2"), second);
            // The type is the failure message, so it tells which round did not end.
            assertNotNull(runJobsUntil(() -> query("select fid from t_wf_hiprocinst where fid = ? and fendtime is not null", procInstId)), type);
        }
    }

    @Test
    void aSuspendedInstanceJumpsOnceTheUserConfirmsTheJump() throws InterruptedException {
        long first = newUser(), second = newUser();
        Long procInstId = start(deploy(first, second));
        // The instance is suspended before the jump.
        ProcessEngines.getDefaultProcessEngine().getRuntimeService().suspendProcessInstanceById(procInstId);
        // The extra true argument lets the jump go ahead on the suspended instance, and AT2 must
        // then get a task.
        management.jumpToNode(procInstId, "AT2", true, "AT1");
        assertNotNull(task(procInstId, "AT2"));
    }
}
