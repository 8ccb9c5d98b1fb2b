package kd.bos.workflow.engine.impl.agenda;

import static kd.bos.host.TestFlows.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.host.Launcher;
import kd.bos.host.TestFlows;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;

/** A reject inside one branch of a fork while the other branch is open, followed past the join to the end. */
class ForkRejectTest {

    private static final String BILL = "tst_auditbill";
    private static final String DECISIONS = ",\"dynamicReject\":true,\"decisionOptions\":["
        + "{\"number\":\"Consent\",\"name\":\"同意\",\"auditType\":\"approve\",\"defaultDecision\":true},"
        + "{\"number\":\"Reject\",\"name\":\"驳回\",\"auditType\":\"reject\",\"rejectOptions\":[{\"itemId\":\"A1\"}]}]";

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

    /** Start - submit - fork GW1 - (A1 - A2 by a, A2 may reject to A1 | B1 by b) - join GW2 - AT3 by c - end. */
    @Test
    void rejectInsideABranchBackToItsFirstNodeGoesOnPastTheJoinToTheEnd() throws InterruptedException {
        long a = newUser();
        long b = newUser();
        long c = newUser();
        String key = TestFlows.deploy("fr" + System.nanoTime(), "会签驳回", BILL, "", shape("Start", "StartSignalEvent", "", "f0"),
            shape("f0", "SequenceFlow", "", "UT1"), shape("UT1", "UserTask", "\"name\":\"提交\"," + participant(newUser()), "f1"),
            shape("f1", "SequenceFlow", "", "GW1"), shape("GW1", "ParallelGateway", "\"name\":\"拆分\",\"fork\":true", "fa", "fb"),
            shape("fa", "SequenceFlow", "", "A1"), shape("A1", "AuditTask", "\"name\":\"甲审批\"," + participant(a) + DECISIONS, "fa1"),
            shape("fa1", "SequenceFlow", "", "A2"), shape("A2", "AuditTask", "\"name\":\"甲复核\"," + participant(a) + DECISIONS, "fa2"),
            shape("fa2", "SequenceFlow", "", "GW2"),
            shape("fb", "SequenceFlow", "", "B1"), shape("B1", "AuditTask", "\"name\":\"乙审批\"," + participant(b) + DECISIONS, "fb2"),
            shape("fb2", "SequenceFlow", "", "GW2"), shape("GW2", "ParallelGateway", "\"name\":\"汇聚\",\"join\":true", "f3"),
            shape("f3", "SequenceFlow", "", "AT3"), shape("AT3", "AuditTask", "\"name\":\"复核\"," + participant(c) + DECISIONS, "f4"),
            shape("f4", "SequenceFlow", "", "End"), shape("End", "EndNoneEvent", ""));
        String bill = newBill();
        signal(key, BILL, bill, "1");
        Long procInstId = query("select fid from t_wf_execution where fbusinesskey = ? and fparentid = 0", bill);
        assertNotNull(task(procInstId, "B1"));
        decide(procInstId, "A1", a, "Consent", "approve");
        decide(procInstId, "A2", a, "Reject", "reject");
        Long again = task(procInstId, "A1");
        assertNotNull(again, "the reject gave the branch's first node a task again");
        assertEquals(a, query("select fuserid from t_wf_participant where ftaskid = ?", again), "for the user who handled it before");
        assertNotNull(task(procInstId, "B1"), "the other branch stays open");

        decide(procInstId, "A1", a, "Consent", "approve");
        decide(procInstId, "A2", a, "Consent", "approve");
        decide(procInstId, "B1", b, "Consent", "approve");
        decide(procInstId, "AT3", c, "Consent", "approve");
        assertNotNull(runJobsUntil(() -> query("select fid from t_wf_hiprocinst where fid = ? and fendtime is not null", procInstId)));

        List<HistoricActivityInstanceEntity> cycle = tasks.calcultorCircle(procInstId);
        assertEquals(Set.of("Start", "UT1", "GW1", "A1", "A2", "B1", "GW2", "AT3", "End"),
            cycle.stream().map(HistoricActivityInstanceEntity::getActivityId).collect(Collectors.toSet()), "the newest path runs on to the end");
        assertEquals(query("select max(fid) from t_wf_hiactinst where fprocinstid = ? and factid = 'A1'", procInstId),
            cycle.stream().filter(i -> "A1".equals(i.getActivityId())).findFirst().get().getId(), "with the branch's second pass");
    }
}
