package kd.bos.workflow.engine.impl.agenda;

import static kd.bos.host.TestFlows.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.host.Launcher;
import kd.bos.host.TestFlows;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.TaskService;

/** A reject from one branch of a fork set to "all" back to the submit node before the fork, while the other branch is open. */
class ForkRejectAllTest {

    private static final String BILL = "tst_auditbill";
    private static final String DECISIONS = ",\"dynamicReject\":true,\"decisionOptions\":["
        + "{\"number\":\"Consent\",\"name\":\"同意\",\"auditType\":\"approve\",\"defaultDecision\":true},"
        + "{\"number\":\"Reject\",\"name\":\"驳回\",\"auditType\":\"reject\",\"rejectOptions\":[{\"itemId\":\"UT1\"}]}]";

    private static TaskService tasks;

    @BeforeAll
    static void boot() {
        Launcher.boot();
        tasks = ProcessEngines.getDefaultProcessEngine().getTaskService();
    }

    @AfterEach
    void backToAdmin() {
        RequestContext.get().setUserId("1");
    }

    private static Long task(Long procInstId, String node) throws InterruptedException {
        return runJobsUntil(() -> query("select fid from t_wf_task where fprocinstid = ? and ftaskdefid = ?", procInstId, node));
    }

    private static void decide(Long procInstId, String node, long user, String number, String type) throws InterruptedException {
        RequestContext.get().setUserId(String.valueOf(user));
        tasks.complete(task(procInstId, node), user, new HashMap<>(Map.of("auditNumber", number, "auditType", type)));
        RequestContext.get().setUserId("1");
    }

    /** Start - submit UT1 - fork GW1 (all) - (A1 by a, may reject to UT1 | B1 by b) - join GW2 - AT3 by c - end. */
    @Test
    void rejectToTheSubmitNodeEndsTheOtherBranchAndTheResubmitRunsBothBranchesToTheEnd() throws InterruptedException {
        long a = newUser();
        long b = newUser();
        long c = newUser();
        String key = TestFlows.deploy("fra" + System.nanoTime(), "会签全部驳回", BILL, "", shape("Start", "StartSignalEvent", "", "f0"),
            shape("f0", "SequenceFlow", "", "UT1"), shape("UT1", "UserTask", "\"name\":\"提交\"," + participant(newUser()), "f1"),
            shape("f1", "SequenceFlow", "", "GW1"),
            shape("GW1", "ParallelGateway", "\"name\":\"拆分\",\"fork\":true,\"passTypeAfterInnerReject\":\"all\"", "fa", "fb"),
            shape("fa", "SequenceFlow", "", "A1"), shape("A1", "AuditTask", "\"name\":\"甲审批\"," + participant(a) + DECISIONS, "fa2"),
            shape("fa2", "SequenceFlow", "", "GW2"),
            shape("fb", "SequenceFlow", "", "B1"), shape("B1", "AuditTask", "\"name\":\"乙审批\"," + participant(b) + DECISIONS, "fb2"),
            shape("fb2", "SequenceFlow", "", "GW2"), shape("GW2", "ParallelGateway", "\"name\":\"汇聚\",\"join\":true", "f3"),
            shape("f3", "SequenceFlow", "", "AT3"), shape("AT3", "AuditTask", "\"name\":\"复核\"," + participant(c) + DECISIONS, "f4"),
            shape("f4", "SequenceFlow", "", "End"), shape("End", "EndNoneEvent", ""));
        String bill = newBill();
        signal(key, BILL, bill, "1");
        Long procInstId = query("select fid from t_wf_execution where fbusinesskey = ? and fparentid = 0", bill);
        assertNotNull(task(procInstId, "B1"));
        decide(procInstId, "A1", a, "Reject", "reject");
        Long resubmit = task(procInstId, "UT1");
        assertNotNull(resubmit, "the reject went back to the submit node");
        assertNull(query("select fid from t_wf_task where fprocinstid = ? and ftaskdefid = 'B1'", procInstId), "the other branch's task is gone");
        assertEquals(1L, query("select count(*) from t_wf_hiactinst where fprocinstid = ? and factid = 'B1' and fexecutiontype = 'cancel'",
            procInstId), "and its node ended");

        tasks.complete(resubmit, 1L, new HashMap<>(Map.of("auditNumber", "submit")));
        assertNotNull(task(procInstId, "A1"), "the resubmit gave both branches a task again");
        assertNotNull(task(procInstId, "B1"));
        assertEquals(1L, query("select count(*) from t_wf_task where fprocinstid = ? and ftaskdefid = 'B1'", procInstId));
        decide(procInstId, "A1", a, "Consent", "approve");
        decide(procInstId, "B1", b, "Consent", "approve");
        decide(procInstId, "AT3", c, "Consent", "approve");
        assertNotNull(runJobsUntil(() -> query("select fid from t_wf_hiprocinst where fid = ? and fendtime is not null", procInstId)),
            "both approvals passed the join and the instance reached its end");
    }
}
