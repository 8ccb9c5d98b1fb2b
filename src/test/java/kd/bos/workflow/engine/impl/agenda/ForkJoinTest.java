/*
 * Runs a fork/join approval flow end to end on the booted host and checks its effects through SQL
 * on the workflow tables. Each test deploys a fresh definition with deploy() and starts it on a
 * new bill with start(). It then moves tasks on with decide()/approve(), which make the approver
 * the request user for the completion and then switch back to user 1. Task lookups go through
 * runJobsUntil, so that pending jobs can create the rows first. Ended instances are checked with
 * ended(), and their final state with noOpenRecordAndNoCurrentNode, which also opens the
 * instance's flowchart form.
 */
package kd.bos.workflow.engine.impl.agenda;

import static kd.bos.host.TestFlows.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.host.Launcher;
import kd.bos.host.TestFlows;
import kd.bos.mvc.form.FormView;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.management.AbandonProcessCmd;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;

/**
 * A fork gateway into two approval branches of two users, joined when both arrive, then a last approval and the end:
 * passed, terminated, and rejected inside a branch or out of the fork.
 */
class ForkJoinTest {

    /**
     * Entity number that every deployed flow is bound to and that every start signal names.
     */
    private static final String BILL = "tst_auditbill";

    /**
     * Task service of the default engine, set once in boot() and shared by every test.
     */
    private static TaskService tasks;
    /**
     * Engine configuration, kept for its command executor so that AbandonProcessCmd can be run
     * directly.
     */
    private static ProcessEngineConfigurationImpl cfg;

    @BeforeAll
    static void boot() {
        // The host must be booted before the default engine can be fetched, so this comes first.
        Launcher.boot();
        tasks = ProcessEngines.getDefaultProcessEngine().getTaskService();
        cfg = (ProcessEngineConfigurationImpl) ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration();
    }

    @AfterEach
    void backToAdmin() {
        // decide() switches back to user 1 only when complete returns, so a throwing completion or
        // a failed assertion would leave another user set; this resets it after every test.
        RequestContext.get().setUserId("1");
    }

    /**
     * Start - submit UT1 - fork GW1 (its extra properties) - (A1 [- A2] by a | B1 by b) - join GW2 - AT3 by c - end, each
     * approval able to reject to the node given; its key.
     */
    private static String deploy(String forkProps, String rejectTo, boolean review, long a, long b, long c) {
        // Every approval node gets these decisions. Consent is the default, and Reject may only go
        // back to the rejectTo node, so each test picks its reject target (UT1 or A1).
        String decisions = ",\"dynamicReject\":true,\"decisionOptions\":["
                + "{\"number\":\"Consent\",\"name\":\"同意\",\"auditType\":\"approve\",\"defaultDecision\":true},"
                + "{\"number\":\"Reject\",\"name\":\"驳回\",\"auditType\":\"reject\",\"rejectOptions\":[{\"itemId\":\"" + rejectTo + "\"}]}]";
        // Shapes are joined by id: each shape lists its outgoing flow ids, and each flow names its
        // target. With review false, fa1 goes straight to the join GW2; with review true it goes
        // to A2, which is added below together with fa2 into GW2.
        List<String> shapes = new ArrayList<>(List.of(shape("Start", "StartSignalEvent", "", "f0"),
                shape("f0", "SequenceFlow", "", "UT1"), shape("UT1", "UserTask", "\"name\":\"提交\"," + participant(newUser()), "f1"),
                shape("f1", "SequenceFlow", "", "GW1"), shape("GW1", "ParallelGateway", "\"name\":\"拆分\",\"fork\":true" + forkProps, "fa", "fb"),
                shape("fa", "SequenceFlow", "", "A1"), shape("A1", "AuditTask", "\"name\":\"甲审批\"," + participant(a) + decisions, "fa1"),
                shape("fa1", "SequenceFlow", "", review ? "A2" : "GW2"),
                shape("fb", "SequenceFlow", "", "B1"), shape("B1", "AuditTask", "\"name\":\"乙审批\"," + participant(b) + decisions, "fb2"),
                shape("fb2", "SequenceFlow", "", "GW2"), shape("GW2", "ParallelGateway", "\"name\":\"汇聚\",\"join\":true", "f3"),
                shape("f3", "SequenceFlow", "", "AT3"), shape("AT3", "AuditTask", "\"name\":\"复核\"," + participant(c) + decisions, "f4"),
                shape("f4", "SequenceFlow", "", "End"), shape("End", "EndNoneEvent", "")));
        if (review) {
            shapes.add(shape("A2", "AuditTask", "\"name\":\"甲复核\"," + participant(a) + decisions, "fa2"));
            shapes.add(shape("fa2", "SequenceFlow", "", "GW2"));
        }
        // System.nanoTime() in the key gives each test its own definition, so repeated runs on one
        // database do not pick up an older flow.
        return TestFlows.deploy("fj" + System.nanoTime(), "会签流", BILL, "", shapes.toArray(new String[0]));
    }

    /** Starts the flow for a new bill; the instance once both branch tasks are there. */
    private static Long start(String key) throws InterruptedException {
        String bill = newBill();
        signal(key, BILL, bill, "1");
        // The root execution is the one with parent id 0 for the bill's business key.
        Long procInstId = query("select fid from t_wf_execution where fbusinesskey = ? and fparentid = 0", bill);
        // task() runs jobs until the row is found, so these two asserts also make sure the fork
        // has made both branch tasks before the test goes on.
        assertNotNull(task(procInstId, "A1"));
        assertNotNull(task(procInstId, "B1"));
        return procInstId;
    }

    private static Long task(Long procInstId, String node) throws InterruptedException {
        // Returns the first task id of the node in the instance, or null if runJobsUntil gives up
        // without finding one.
        return runJobsUntil(() -> query("select fid from t_wf_task where fprocinstid = ? and ftaskdefid = ?", procInstId, node));
    }

    private static void decide(Long procInstId, String node, long user, String number, String type) throws InterruptedException {
        // The approver must be the request user while completing.
        RequestContext.get().setUserId(String.valueOf(user));
        // Map.of is immutable, so the decision is copied into a HashMap before it is handed to the
        // engine.
        tasks.complete(task(procInstId, node), user, new HashMap<>(Map.of("auditNumber", number, "auditType", type)));
        RequestContext.get().setUserId("1");
    }

    private static void approve(Long procInstId, String node, long user) throws InterruptedException {
        decide(procInstId, node, user, "Consent", "approve");
    }

    private static Long ended(Long procInstId) throws InterruptedException {
        // Non-null only once the history row of the instance has an end time.
        return runJobsUntil(() -> query("select fid from t_wf_hiprocinst where fid = ? and fendtime is not null", procInstId));
    }

    @Test
    void bothBranchesApprovedPassTheJoinAndGoOnToTheEnd() throws InterruptedException {
        long a = newUser();
        long b = newUser();
        long c = newUser();
        // rejectTo is UT1 but no one rejects here; c approves AT3 after the join.
        Long procInstId = start(deploy("", "UT1", false, a, b, c));
        approve(procInstId, "A1", a);
        approve(procInstId, "B1", b);
        approve(procInstId, "AT3", c);
        assertNotNull(ended(procInstId), "the instance passed the join and reached its end");
        // Once the instance has ended, no execution of any kind remains.
        assertNull(query("select fid from t_wf_execution where fprocinstid = ?", procInstId));
        // the branch that reached the join second waited there; the join's pass ended its record of the join too
        assertEquals(2L, query("select count(*) from t_wf_hiactinst where fprocinstid = ? and factid = 'GW2'", procInstId), "both branches reached the join");
        // The flowchart marks the join as passed through once both branches have met there.
        assertEquals("through", noOpenRecordAndNoCurrentNode(procInstId).get("GW2"));
    }


    /** Checks that no activity record of the ended instance is open and its flowchart marks no node current; its nodes. */
    private static Map<?, ?> noOpenRecordAndNoCurrentNode(Long procInstId) {
        // An activity record without an end time would mean that some node still counts as
        // running.
        assertEquals(0L, query("select count(*) from t_wf_hiactinst where fprocinstid = ? and fendtime is null", procInstId));

        // the instance's flowchart, opened from its form metadata and loaded by its designer control
        FormShowParameter p = new FormShowParameter();
        // The flowchart form is opened in-process with its plugins bound. Its designer control's
        // load then queues a client action named workflowdesigner.open, whose second argument
        // carries the node states keyed by node id.
        p.setFormId("wf_viewflowchart");
        FormView chart = new FormView(p);
        chart.bindPlugins();
        assertTrue(chart.open());
        chart.getControl("workflowdesigner").clientCall("load", Map.of("procInstId", String.valueOf(procInstId)));
        // Takes the first open action; get() fails the test if load queued none.
        Object[] open = (Object[]) chart.getService(IClientViewProxy.class).getActions().stream()
            .filter(x -> "workflowdesigner.open".equals(x.getName())).findFirst().get().getArgs();
        Map<?, ?> nodes = (Map<?, ?>) ((Map<?, ?>) open[1]).get("nodes");
        // The node map goes into the failure message, to show which node is still current.
        assertFalse(nodes.containsValue("current"), nodes.toString());
        return nodes;
    }

    @Test
    void terminateWhileBothBranchesAreOpenEndsTheInstance() throws InterruptedException {
        Long procInstId = start(deploy("", "UT1", false, newUser(), newUser(), newUser()));
        // Abandons the instance inside an engine command while A1 and B1 are both waiting.
        cfg.getCommandExecutor().execute(new AbandonProcessCmd(procInstId));
        assertNotNull(ended(procInstId), "the terminated instance ended");
        assertNull(query("select fid from t_wf_execution where fprocinstid = ?", procInstId));
        assertNull(query("select fid from t_wf_task where fprocinstid = ?", procInstId), "the other branch's task is gone");
        // Only the checks matter here; the returned node states are not used.
        noOpenRecordAndNoCurrentNode(procInstId);
    }

    /** A2 rejects back to A1, the branch's first node, while B1 is open. */
    @Test
    void rejectInsideABranchBackToItsFirstNodeGoesOnPastTheJoinToTheEnd() throws InterruptedException {
        long a = newUser();
        long b = newUser();
        long c = newUser();
        // With review true, branch a runs A1 then A2, and rejectTo A1 lets A2 send it back inside
        // the branch.
        Long procInstId = start(deploy("", "A1", true, a, b, c));
        approve(procInstId, "A1", a);
        decide(procInstId, "A2", a, "Reject", "reject");
        // The second A1 task is a new row; task() again waits for the jobs to create it.
        Long again = task(procInstId, "A1");
        assertNotNull(again, "the reject gave the branch's first node a task again");
        assertEquals(a, query("select fuserid from t_wf_participant where ftaskid = ?", again), "for the user who handled it before");
        assertNotNull(task(procInstId, "B1"), "the other branch stays open");

        approve(procInstId, "A1", a);
        approve(procInstId, "A2", a);
        approve(procInstId, "B1", b);
        approve(procInstId, "AT3", c);
        assertNotNull(ended(procInstId));

        // calcultorCircle gives one record per node of the newest path; the checks below expect
        // its A1 entry to be the later of the two A1 passes.
        List<HistoricActivityInstanceEntity> cycle = tasks.calcultorCircle(procInstId);
        assertEquals(Set.of("Start", "UT1", "GW1", "A1", "A2", "B1", "GW2", "AT3", "End"),
            cycle.stream().map(HistoricActivityInstanceEntity::getActivityId).collect(Collectors.toSet()), "the newest path runs on to the end");
        // The largest A1 record id must be the one on the path, which matches the message about
        // the branch's second pass.
        assertEquals(query("select max(fid) from t_wf_hiactinst where fprocinstid = ? and factid = 'A1'", procInstId),
            cycle.stream().filter(i -> "A1".equals(i.getActivityId())).findFirst().get().getId(), "with the branch's second pass");
    }

    /** A1 rejects back to the submit node before a fork set to "all", while B1 is open. */
    @Test
    void rejectToTheSubmitNodeEndsTheOtherBranchAndTheResubmitRunsBothBranchesToTheEnd() throws InterruptedException {
        long a = newUser();
        long b = newUser();
        long c = newUser();
        // With passTypeAfterInnerReject set to all on the fork, the resubmit after a reject back
        // past the fork runs both branches again, as the checks below show.
        Long procInstId = start(deploy(",\"passTypeAfterInnerReject\":\"all\"", "UT1", false, a, b, c));
        decide(procInstId, "A1", a, "Reject", "reject");
        Long resubmit = task(procInstId, "UT1");
        assertNotNull(resubmit, "the reject went back to the submit node");
        // Rejecting to UT1 leaves the fork, so B1's open task is removed and its activity record
        // is ended with execution type cancel.
        assertNull(query("select fid from t_wf_task where fprocinstid = ? and ftaskdefid = 'B1'", procInstId), "the other branch's task is gone");
        assertEquals(1L, query("select count(*) from t_wf_hiactinst where fprocinstid = ? and factid = 'B1' and fexecutiontype = 'cancel'",
            procInstId), "and its node ended");

        // The resubmit is completed as user 1, the initiator, with the submit decision number.
        tasks.complete(resubmit, 1L, new HashMap<>(Map.of("auditNumber", "submit")));
        assertNotNull(task(procInstId, "A1"), "the resubmit gave both branches a task again");
        assertNotNull(task(procInstId, "B1"));
        // Exactly one B1 task exists, so the cancelled one is not kept next to the new one.
        assertEquals(1L, query("select count(*) from t_wf_task where fprocinstid = ? and ftaskdefid = 'B1'", procInstId));
        approve(procInstId, "A1", a);
        approve(procInstId, "B1", b);
        approve(procInstId, "AT3", c);
        assertNotNull(ended(procInstId),
            "both approvals passed the join and the instance reached its end");
    }
}
