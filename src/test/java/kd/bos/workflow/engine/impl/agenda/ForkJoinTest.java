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
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.management.AbandonProcessCmd;

/** A fork gateway into two approval branches of two users, joined when both arrive, then a last approval and the end. */
class ForkJoinTest {

    private static final String BILL = "tst_auditbill";
    private static final String CONSENT = ",\"decisionOptions\":[{\"number\":\"Consent\",\"name\":\"同意\",\"auditType\":\"approve\"}]";

    private static TaskService tasks;
    private static ProcessEngineConfigurationImpl cfg;

    @BeforeAll
    static void boot() {
        Launcher.boot();
        tasks = ProcessEngines.getDefaultProcessEngine().getTaskService();
        cfg = (ProcessEngineConfigurationImpl) ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration();
    }

    @AfterEach
    void backToAdmin() {
        RequestContext.get().setUserId("1");
    }

    /** Start - submit - fork GW1 - (A1 by a | B1 by b) - join GW2 - AT3 by c - end; its key. */
    private static String deploy(long a, long b, long c) {
        return TestFlows.deploy("fj" + System.nanoTime(), "会签流", BILL, "", shape("Start", "StartSignalEvent", "", "f0"),
                shape("f0", "SequenceFlow", "", "UT1"), shape("UT1", "UserTask", "\"name\":\"提交\"," + participant(newUser()), "f1"),
                shape("f1", "SequenceFlow", "", "GW1"), shape("GW1", "ParallelGateway", "\"name\":\"拆分\",\"fork\":true", "fa", "fb"),
                shape("fa", "SequenceFlow", "", "A1"), shape("A1", "AuditTask", "\"name\":\"甲审批\"," + participant(a) + CONSENT, "fa2"),
                shape("fa2", "SequenceFlow", "", "GW2"),
                shape("fb", "SequenceFlow", "", "B1"), shape("B1", "AuditTask", "\"name\":\"乙审批\"," + participant(b) + CONSENT, "fb2"),
                shape("fb2", "SequenceFlow", "", "GW2"), shape("GW2", "ParallelGateway", "\"name\":\"汇聚\",\"join\":true", "f3"),
                shape("f3", "SequenceFlow", "", "AT3"), shape("AT3", "AuditTask", "\"name\":\"复核\"," + participant(c) + CONSENT, "f4"),
                shape("f4", "SequenceFlow", "", "End"), shape("End", "EndNoneEvent", ""));
    }

    /** Starts the flow for a new bill; the instance once both branch tasks are there. */
    private static Long start(String key) throws InterruptedException {
        String bill = newBill();
        signal(key, BILL, bill, "1");
        Long procInstId = query("select fid from t_wf_execution where fbusinesskey = ? and fparentid = 0", bill);
        assertNotNull(task(procInstId, "A1"));
        assertNotNull(task(procInstId, "B1"));
        return procInstId;
    }

    private static Long task(Long procInstId, String node) throws InterruptedException {
        return runJobsUntil(() -> query("select fid from t_wf_task where fprocinstid = ? and ftaskdefid = ?", procInstId, node));
    }

    private static void approve(Long procInstId, String node, long user) throws InterruptedException {
        RequestContext.get().setUserId(String.valueOf(user));
        tasks.complete(task(procInstId, node), user, new HashMap<>(Map.of("auditNumber", "Consent", "auditType", "approve")));
    }

    private static Long ended(Long procInstId) throws InterruptedException {
        return runJobsUntil(() -> query("select fid from t_wf_hiprocinst where fid = ? and fendtime is not null", procInstId));
    }

    @Test
    void bothBranchesApprovedPassTheJoinAndGoOnToTheEnd() throws InterruptedException {
        long a = newUser();
        long b = newUser();
        long c = newUser();
        Long procInstId = start(deploy(a, b, c));
        approve(procInstId, "A1", a);
        approve(procInstId, "B1", b);
        approve(procInstId, "AT3", c);
        assertNotNull(ended(procInstId), "the instance passed the join and reached its end");
        assertNull(query("select fid from t_wf_execution where fprocinstid = ?", procInstId));
    }

    @Test
    void terminateWhileBothBranchesAreOpenEndsTheInstance() throws InterruptedException {
        Long procInstId = start(deploy(newUser(), newUser(), newUser()));
        cfg.getCommandExecutor().execute(new AbandonProcessCmd(procInstId));
        assertNotNull(ended(procInstId), "the terminated instance ended");
        assertNull(query("select fid from t_wf_execution where fprocinstid = ?", procInstId));
        assertNull(query("select fid from t_wf_task where fprocinstid = ?", procInstId), "the other branch's task is gone");
    }
}
