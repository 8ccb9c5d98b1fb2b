/*
 * Drives a flow of submit UT1, approval AT1 and review AT2 through the default engine, and checks
 * joint review by two signers that AT1's approver adds. Each test deploys a fresh flow with fresh
 * users and starts it for a new bill. AT1's approver adds the signers through addSign; the test
 * then decides the signers' tasks and follows the instance to the expected node or to its end. The
 * helpers share the static TaskService and switch the request's user id for the call they make,
 * then set it back to "1". Tasks are found by SQL over the engine's tables, with runJobsUntil
 * running pending jobs while the test waits.
 */
package kd.bos.workflow.engine.impl.dynprocess;

import static kd.bos.host.TestFlows.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.form.control.Label;
import kd.bos.form.control.RichTextEditor;
import kd.bos.host.Launcher;
import kd.bos.host.TestFlows;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.dynprocess.AddSignInfo;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;

/**
 * Signers added to review jointly vote by the rule given: one vote veto or pass by one. Each
 * signer's to-do list holds his own task only, and its approval page shows the vote's progress.
 */
class AddSignJointReviewTest {

    /**
     * Task service of the default engine, set once in boot and used by every helper.
     */
    private static TaskService tasks;

    @BeforeAll
    static void boot() {
        // The host is booted first, so the default engine exists when it is fetched on the next
        // line.
        Launcher.boot();
        tasks = ProcessEngines.getDefaultProcessEngine().getTaskService();
    }

    @AfterEach
    void backToAdmin() {
        // Helpers act as signers or approvers by switching the request's user. Resetting it after
        // each test keeps an assertion that failed mid-switch from leaking another user into the
        // next test.
        RequestContext.get().setUserId("1");
    }

    /** Deploys start - submit UT1 - AT1 (first) - AT2 (second) - end; their decisions approve and reject. */
    private static String deploy(long first, long second) {
        // Decision options shared by AT1 and AT2: Consent has audit type approve, and Reject has
        // audit type reject with a reject option back to UT1. decide() sends exactly these numbers
        // and types.
        String decisions = ",\"decisionOptions\":[{\"number\":\"Consent\",\"name\":\"同意\",\"auditType\":\"approve\"},"
                + "{\"number\":\"Reject\",\"name\":\"驳回\",\"auditType\":\"reject\",\"rejectOptions\":[{\"itemId\":\"UT1\"}]}]";
        // nanoTime makes the key unique, so each call deploys a new definition. The last argument
        // of each shape names the shape it leads to, and the submit step belongs to user 1.
        return TestFlows.deploy("jr" + System.nanoTime(), "审批流", "bos_user", "", shape("Start", "StartSignalEvent", "", "f0"),
                shape("f0", "SequenceFlow", "", "UT1"), shape("UT1", "UserTask", "\"name\":\"提交\"," + participant(1L), "fUT1"),
                shape("fUT1", "SequenceFlow", "", "AT1"), shape("AT1", "AuditTask", "\"name\":\"审批\"," + participant(first) + decisions, "fAT1"),
                shape("fAT1", "SequenceFlow", "", "AT2"), shape("AT2", "AuditTask", "\"name\":\"复核\"," + participant(second) + decisions, "fAT2"),
                shape("fAT2", "SequenceFlow", "", "End"), shape("End", "EndNoneEvent", ""));
    }

    private static Long start(String key) {
        // A new user's id serves as the business key of a bos_user bill, so each start gets its
        // own bill.
        String bill = String.valueOf(newUser());
        signal(key, "bos_user", bill, "1");
        // The root execution (fparentid 0) of this definition and bill; its id is what the other
        // helpers use as the instance id.
        return query("select e.fid from t_wf_execution e join t_wf_procdef d on d.fid = e.fprocdefid where d.fkey = ? and e.fbusinesskey = ?"
                + " and e.fparentid = 0", key, bill);
    }

    private static Long task(Long procInstId, String node) throws InterruptedException {
        // Waits through runJobsUntil for a task of the node on the instance, then returns its id.
        return runJobsUntil(() -> query("select fid from t_wf_task where fprocinstid = ? and ftaskdefid = ?", procInstId, node));
    }

    /** The signer's own to-do in the joint review, or null. */
    private static Long signerTask(Long procInstId, long signer) {
        // A signer's task is told apart by fparenttaskid > 0, joined to that user's participant
        // row. With no match the query gives null, which the tests use to see that a vote is no
        // longer asked.
        return query("select t.fid from t_wf_task t join t_wf_participant p on p.ftaskid = t.fid where t.fprocinstid = ? and p.fuserid = ?"
                + " and t.fparenttaskid > 0", procInstId, signer);
    }

    /** The task ids of the user's to-do list in the task centre. */
    private static List<Long> toDoList(long user) {
        // The list view reads the current request user, so it is switched before opening and set
        // back to "1" after loading.
        RequestContext.get().setUserId(String.valueOf(user));
        ListShowParameter p = new ListShowParameter();
        // The generic list form is shown over the wf_task entity, the same view as the task
        // centre's to-do list.
        p.setFormId("bos_list");
        p.setBillFormId("wf_task");
        ListView view = new ListView(p);
        view.bindPlugins();
        assertTrue(view.open());
        // Only the first page of 20 rows is read; each test's users are new and hold only a few
        // tasks.
        List<Long> ids = view.loadData(0, 20).stream().map(row -> row.getLong("id")).toList();
        RequestContext.get().setUserId("1");
        return ids;
    }

    private static void decide(Long taskId, long user, boolean approve) {
        // Map.of is immutable, so it is copied into a HashMap before it is handed to complete.
        tasks.complete(taskId, user, new HashMap<>(approve ? Map.of("auditNumber", "Consent", "auditType", "approve")
                : Map.of("auditNumber", "Reject", "auditType", "reject")));
    }

    /** The approver of AT1 adds a and b to review jointly by the rule, before or after AT1. */
    private static void addSign(Long procInstId, long first, String type, String rule, long a, long b) throws InterruptedException {
        AddSignInfo info = new AddSignInfo();
        // The rule goes in as the yzj type: oneVoteVeto or passByOne in these tests.
        info.setAddSignType(type);
        info.setAddSignDealType("yzj");
        info.setYzjType(rule);
        info.setUserIds(Arrays.asList(a, b));
        // The add-sign message is keyed by the current language.
        info.getAddSingMsg().put(RequestContext.get().getLang().toString(), "请会审");
        // AT1's task must exist before signers can be added to it.
        Long at1 = task(procInstId, "AT1");
        RequestContext.get().setUserId(String.valueOf(first));
        // "addsignsucces" is the string the service returns on success.
        assertEquals("addsignsucces", tasks.addSign(at1, info));
        RequestContext.get().setUserId("1");
        // With addsignafter, the signers' tasks come only after AT1's approver approves. With
        // addsignbefore they come at once, and AT1 waits for their vote.
        if ("addsignafter".equals(type)) {
            decide(at1, first, true);
        }
        // Only a's task is awaited; b's is then checked directly, as both are expected to exist by
        // then.
        assertNotNull(runJobsUntil(() -> signerTask(procInstId, a)), "a's to-do");
        assertNotNull(signerTask(procInstId, b), "b's to-do");
        for (long signer : new long[] {a, b}) {
            // Each signer's list must hold exactly his signer task: neither AT1's task nor the
            // other signer's.
            assertEquals(List.of(signerTask(procInstId, signer)), toDoList(signer), "the signer's to-do list holds his own task only");
        }
        // as after a restart: the instance's model is built again with the stored add-sign
        ((ProcessEngineConfigurationImpl) ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration()).getDeploymentManager()
                .getProcessDefinitionCache().remove(procInstId);
    }

    private static void approveToEnd(Long procInstId, String node, long user) throws InterruptedException {
        // Approves the node, waits for the history row's end time, and then requires that no job
        // of the instance is left in the dead-letter table.
        decide(task(procInstId, node), user, true);
        assertNotNull(runJobsUntil(() -> query("select fid from t_wf_hiprocinst where fid = ? and fendtime is not null", procInstId)), "ended");
        assertEquals(0L, query("select count(*) from t_wf_deadletterjob where fprocessinstanceid = ?", procInstId));
    }

    @Test
    void oneVoteVetoBeforeWaitsForBothApprovalsAndOneRejectVetoes() throws InterruptedException {
        // Fresh users keep each test's to-do lists and per-user queries free of tasks from other
        // tests.
        long first = newUser(), second = newUser(), a = newUser(), b = newUser();
        String key = deploy(first, second);

        Long approved = start(key);
        addSign(approved, first, "addsignbefore", "oneVoteVeto", a, b);
        decide(signerTask(approved, a), a, true);
        // The supplier gives TRUE once a's task is gone and null before that, so runJobsUntil
        // keeps running jobs until then.
        runJobsUntil(() -> signerTask(approved, a) == null ? Boolean.TRUE : null);
        assertNotNull(signerTask(approved, b), "b still votes");
        // Under oneVoteVeto, one approval out of two does not return the flow to AT1.
        assertNull(query("select fid from t_wf_task where fprocinstid = ? and ftaskdefid = 'AT1'", approved), "not back yet");
        decide(signerTask(approved, b), b, true);
        // After b's approval as well, AT1 is back with its original approver.
        decide(task(approved, "AT1"), first, true);
        approveToEnd(approved, "AT2", second);

        Long vetoed = start(key);
        addSign(vetoed, first, "addsignbefore", "oneVoteVeto", a, b);
        // A single rejection from a is enough: AT1 comes back and b's open task is removed.
        decide(signerTask(vetoed, a), a, false);
        assertNotNull(task(vetoed, "AT1"), "vetoed by one: back to the original approver");
        assertNull(signerTask(vetoed, b), "b's vote is no longer asked");
        decide(task(vetoed, "AT1"), first, true);
        approveToEnd(vetoed, "AT2", second);
    }

    @Test
    void approvalPageOfASignerShowsTheVoteProgress() throws InterruptedException {
        long first = newUser(), second = newUser(), a = newUser(), b = newUser();
        Long procInstId = start(deploy(first, second));
        addSign(procInstId, first, "addsignbefore", "oneVoteVeto", a, b);
        FormView page = approvalPage(signerTask(procInstId, a), a);
        // a is the first voter, so the progress label shows the first-approver text.
        assertEquals("您是第一个审批的人", ((Label) page.getControl("process_lable")).getText());
        ((RichTextEditor) page.getControl("rich_msg_approval")).setText("<p>同意</p>");
        // The opinion is filled in before Consent is clicked. On success the page closes;
        // otherwise its messages are shown in the failure.
        page.getControl("Consent").click();
        assertTrue(page.isClosed(), page.getMessages().toString());
        // The polling below runs as the admin user "1".
        RequestContext.get().setUserId("1");
        assertNotNull(runJobsUntil(() -> signerTask(procInstId, a) == null ? Boolean.TRUE : null), "a's vote is counted");
        // After a's vote, b's page shows one of two votes cast.
        assertEquals("会审进度：1/2", ((Label) approvalPage(signerTask(procInstId, b), b).getControl("process_lable")).getText());
    }

    @Test
    void theToDoPromptAndTheBillsTaskOfASignerAreHisOwnTask() throws InterruptedException {
        long first = newUser(), second = newUser(), a = newUser(), b = newUser();
        Long procInstId = start(deploy(first, second));
        // The passByOne rule is used here; the to-do lookups below should be the same whatever the
        // rule.
        addSign(procInstId, first, "addsignbefore", "passByOne", a, b);
        // The root execution's business key is the bill id that start generated.
        String bill = String.valueOf(query("select fbusinesskey from t_wf_execution where fid = ?", procInstId));
        for (long signer : new long[] {a, b}) {
            // Both the to-handle messages and the lookup by bill and user must give the signer's
            // own task, not AT1's.
            assertEquals(List.of(signerTask(procInstId, signer)), tasks.getToHandleTasksMessage(signer, 10).stream().map(m -> m.get("id")).toList());
            assertEquals(signerTask(procInstId, signer), tasks.getTaskIdByBusinessKeyAndUserId(bill, signer));
        }
    }

    @Test
    void passByOneAfterGoesOnAfterOneApproval() throws InterruptedException {
        long first = newUser(), second = newUser(), a = newUser(), b = newUser();
        Long procInstId = start(deploy(first, second));
        // addsignafter with passByOne: AT1 is approved inside addSign, and then one signer's
        // approval is enough.
        addSign(procInstId, first, "addsignafter", "passByOne", a, b);
        decide(signerTask(procInstId, b), b, true);
        assertNotNull(task(procInstId, "AT2"), "passed by one: on to the next node");
        assertNull(signerTask(procInstId, a), "a's vote is no longer asked");
        approveToEnd(procInstId, "AT2", second);
    }
}
