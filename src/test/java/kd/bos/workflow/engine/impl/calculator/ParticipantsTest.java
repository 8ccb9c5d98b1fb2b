/*
 * Checks how deployed flows resolve relation participants (initiator, last handler, superior,
 * indirect superior) against a small org built in setup. It also covers handing a definition's
 * participant to two receivers and automatic approval when the same person follows. Setup inserts
 * a company under parent 100000 and a department D1, then writes position rows: H heads the
 * company, M1 heads D1, S sits in D1 with M1 as superior, and P sits in D1 with none. The run
 * helpers build a linear flow from node properties, deploy it, signal it for a new bill as the
 * chosen initiator and return the instance id. handler and approve then read and complete each
 * node's task in order.
 */
package kd.bos.workflow.engine.impl.calculator;

import static kd.bos.host.TestFlows.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Launcher;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * Relation participants of deployed flows, in a company C (head H) with a department D1 (head M1):
 * S's job in D1 names M1 as superior, P's job in D1 names none.
 */
class ParticipantsTest {
    private static final String BILL = "tst_auditbill";
    /**
     * Only a Consent decision; approve below always passes it.
     */
    private static final String CONSENT = ",\"decisionOptions\":[{\"number\":\"Consent\",\"name\":\"同意\",\"auditType\":\"approve\",\"defaultDecision\":true}]";
    /**
     * Ids filled in by setup and read by every test.
     */
    private static long d1, h, m1, s, p;

    @BeforeAll
    static void boot() {
        Launcher.boot();
        // The company sits under parent id 100000, and D1 sits under the company.
        long c = newOrg(100000L);
        d1 = newOrg(c);
        h = job(newUser(), c, true, 0L);
        m1 = job(newUser(), d1, true, 0L);
        s = job(newUser(), d1, false, m1);
        p = job(newUser(), d1, false, 0L);
    }

    /** A new unit under the parent, its master id its own id as the host fills it. */
    private static long newOrg(long parent) {
        // The id is nanoTime mod 10^9 plus 5·10^9, so it lies from 5,000,000,000 to 5,999,999,999.
        // For example, nanoTime 12,345,678,901,234 gives 678,901,234 + 5,000,000,000 =
        // 5,678,901,234. The same value is used for the number suffix and for the master id.
        long id = System.nanoTime() % 1_000_000_000L + 5_000_000_000L;
        DB.update(DBRoute.basedata, "insert into t_org_org (fid, fnumber, fparentid, fenable, fmasterid) values (?, ?, ?, '1', ?)",
                new Object[] {id, "o" + id, parent, id});
        return id;
    }

    private static long job(long user, long dpt, boolean inCharge, long superior) {
        // One position row with the user id as both entry id and fid, sequence 1 and not
        // part-time; every call without a superior passes 0. The user id is returned so setup can
        // chain it.
        DB.update(DBRoute.basedata, "insert into t_sec_userposition (fentryid, fid, fseq, fdptid, fisincharge, fispartjob, fsuperiorid) values (?, ?, 1, ?, ?, '0', ?)",
                new Object[] {user, user, dpt, inCharge ? "1" : "0", superior});
        return user;
    }

    private static String relation(String reference, String relation) {
        // Builds a participant property holding one relation entry of report type admin_org for
        // the given reference person and relation.
        return "\"participant\":{\"participant\":[{\"type\":\"relation\",\"reportType\":\"admin_org\",\"referencePerson\":\"" + reference
                + "\",\"personRelation\":\"" + relation + "\"}]}";
    }

    /** Deploys start - the approval nodes UT1, UT2 ... - end and starts it for a new bill by the initiator; the instance id. */
    private static Long run(long initiator, String... nodes) {
        // No extra process properties.
        return run("", initiator, nodes);
    }

    /** The same with the process properties given. */
    private static Long run(String props, long initiator, String... nodes) {
        String key = "pt" + System.nanoTime();
        // Room for start, then a flow and a node per entry, then the last flow and end: 2n+3. With
        // two nodes that is Start, f0, UT1, f1, UT2, f2, End.
        String[] shapes = new String[nodes.length * 2 + 3];
        shapes[0] = shape("Start", "StartSignalEvent", "", "f0");
        for (int i = 0; i < nodes.length; i++) {
            // A node whose properties begin with name NT becomes the NotifyTask NT, but numbering
            // still counts it. In the initiator test node 0 is NT, so the four approval nodes
            // become UT2 to UT5.
            shapes[2 * i + 1] = shape("f" + i, "SequenceFlow", "", nodes[i].startsWith("\"name\":\"NT") ? "NT" : "UT" + (i + 1));
            shapes[2 * i + 2] = nodes[i].startsWith("\"name\":\"NT") ? shape("NT", "NotifyTask", nodes[i], "f" + (i + 1))
                    : shape("UT" + (i + 1), "AuditTask", "\"name\":\"审批" + i + "\"," + nodes[i] + CONSENT, "f" + (i + 1));
        }
        // The last flow, f followed by the node count, leads to End.
        shapes[shapes.length - 2] = shape("f" + nodes.length, "SequenceFlow", "", "End");
        shapes[shapes.length - 1] = shape("End", "EndNoneEvent", "");
        deploy(key, "参与人", BILL, props, shapes);
        String bill = newBill();
        // The initiator's id is passed as the signalling user.
        signal(key, BILL, bill, String.valueOf(initiator));
        return query("select fid from t_wf_execution where fbusinesskey = ? and fparentid = 0", bill);
    }

    /** Who the node's task went to once it is reached (the history keeps tasks passed at once). */
    private static Long handler(Long procInstId, String node) throws InterruptedException {
        // Takes the participant row's user when there is one, else the history assignee, skipping
        // 0. Jobs keep running until such a row appears.
        return runJobsUntil(() -> query("select coalesce(p.fuserid, h.fassigneeid) from t_wf_hitaskinst h left join t_wf_participant p on p.ftaskid = h.fid"
                + " and p.ftype = 'participant' where h.fprocinstid = ? and h.ftaskdefkey = ? and coalesce(p.fuserid, h.fassigneeid) <> 0", procInstId, node));
    }

    private static void approve(Long procInstId, String node, long user) {
        // Completes the node's current runtime task as the given user with Consent.
        ServiceFactory.getService(WorkflowService.class).getTaskService().complete(
                query("select fid from t_wf_task where fprocinstid = ? and ftaskdefid = ?", procInstId, node), user,
                new HashMap<>(Map.of("auditNumber", "Consent", "auditType", "approve")));
    }

    @Test
    void aDefinitionHandedToTwoReceiversGivesEachHisOwnParticipantRow() {
        long from = newUser(), to1 = newUser(), to2 = newUser();
        String key = "hd" + System.nanoTime();
        deploy(key, "参与人", BILL, "", shape("Start", "StartSignalEvent", "", "f0"), shape("f0", "SequenceFlow", "", "UT1"),
                shape("UT1", "AuditTask", "\"name\":\"审批\"," + participant(from) + CONSENT, "f1"), shape("f1", "SequenceFlow", "", "End"),
                shape("End", "EndNoneEvent", ""));
        Long procDefId = query("select fid from t_wf_procdef where fkey = ?", key);
        // Inserts a participant-model row naming from as the person on UT1, which the batch
        // transfer then hands to the two comma-separated receivers.
        DB.update(DBRoute.workflow, "insert into t_wf_participantmodel (fid, fprocdefid, ftaskactivityid, ftype, fvalue, fproperty)"
                + " values (?, ?, 'UT1', 'person', ?, 'participant')", new Object[] {System.nanoTime(), procDefId, String.valueOf(from)});
        ProcessEngines.getDefaultProcessEngine().getRuntimeService().batchTransferProcessDefinitions(String.valueOf(procDefId),
                String.valueOf(from), to1 + "," + to2);
        List<String> values = DB.query(DBRoute.workflow, "select fvalue from t_wf_participantmodel where fprocdefid = ?", new Object[] {procDefId},
                rs -> {
                    List<String> all = new ArrayList<>();
                    while (rs.next()) {
                        all.add(rs.getString(1));
                    }
                    return all;
                });
        // Both lists are sorted because the query's row order is not fixed; exactly one row per
        // receiver must remain, and from's row is gone.
        assertEquals(List.of(String.valueOf(to1), String.valueOf(to2)).stream().sorted().toList(), values.stream().sorted().toList());
    }

    @Test
    void initiatorAndLastHandlerAsReferencePerson() throws InterruptedException {
        // The notify node sends at start to the initiator himself.
        String row = "\"name\":\"NT\",\"inMsg\":[{\"id\":\"inMsg_nt\",\"notify\":true,\"sendEvt\":\"start\",\"messageType\":\"notify\",\"content\":\"to the initiator\","
                + "\"receiver\":[{\"type\":\"relation\",\"reportType\":\"admin_org\",\"roleId\":\"0\",\"referencePerson\":\"PROC_initiator\",\"personRelation\":\"self\"}]}]";
        long x = job(newUser(), d1, false, m1);
        // With S as initiator the flow is: NT, UT2 for X directly, UT3 for the last handler, UT4
        // for the initiator's superior, and UT5 for the initiator himself.
        Long procInstId = run(s, row, participant(x), relation("PROC_lastAssignee", "self"), relation("PROC_initiator", "superior"),
                relation("PROC_initiator", "self"));
        assertNotNull(runJobsUntil(() -> query("select r.freceiverid from t_wf_msgreceiver r join t_wf_message_l l on l.fid = r.fmessageid"
                + " where r.freceiverid = ? and l.fcontent = 'to the initiator'", s)), "the notify row reaches the initiator");
        assertEquals(x, handler(procInstId, "UT2"));
        approve(procInstId, "UT2", x);
        // X approved UT2, so the last-handler relation resolves to X.
        assertEquals(x, handler(procInstId, "UT3"), "the last handler");
        approve(procInstId, "UT3", x);
        assertEquals(m1, handler(procInstId, "UT4"), "the initiator's superior");
        approve(procInstId, "UT4", m1);
        assertEquals(s, handler(procInstId, "UT5"), "the initiator himself");
    }

    @Test
    void initiatorApprovesHisOwnTaskHimselfUnlessTheProcessApprovesTheSamePersonAtOnce() throws InterruptedException {
        long x = job(newUser(), d1, false, m1);
        // Auto-audit is off and X is both initiator and, through the self relation, the UT1
        // handler.
        Long procInstId = run(",\"autoAuditWhenSamePerson\":false", x, relation("PROC_initiator", "self"), participant(p));
        Long task = runJobsUntil(() -> query("select fid from t_wf_task where fprocinstid = ? and ftaskdefid = 'UT1'", procInstId));
        assertEquals(List.of(task), ProcessEngines.getDefaultProcessEngine().getTaskService().getToHandleTasksMessage(x, 10).stream()
                .map(m -> m.get("id")).toList(), "in his to-do list");
        approve(procInstId, "UT1", x);
        assertEquals(p, handler(procInstId, "UT2"), "on to the second node once he approves");
        // A second flow with auto-audit on, where UT1 names X directly.
        Long auto = run(",\"autoAuditWhenSamePerson\":true", x, participant(x), participant(p));
        assertEquals(p, handler(auto, "UT2"), "approved at once");
        // UT1's history keeps X as assignee and has one row with execution type byAuto.
        assertEquals(x, query("select fassigneeid from t_wf_hitaskinst where fprocinstid = ? and ftaskdefkey = 'UT1'", auto));
        assertEquals(1L, query("select count(*) from t_wf_hitaskinst where fprocinstid = ? and ftaskdefkey = 'UT1' and fexecutiontype = 'byAuto'", auto));
        // X's handled list for the bill shows only the UT1 task he approved himself, not the one
        // approved automatically.
        assertEquals(List.of(task), ProcessEngines.getDefaultProcessEngine().getTaskService().getTaskCenterData(0, 10, String.valueOf(x), null,
                BILL, "handled", "", new ArrayList<>(), null).stream().map(r -> r.get("id")).toList(), "only his own approval in his handled list");
    }

    @Test
    void departmentHeadStandsInForAMissingSuperiorWhenTheConfigurationSaysSo() throws InterruptedException {
        String superior = relation("_initiator_", "superior"), indirect = relation("_initiator_", "indirectSuperior");
        long setting = System.nanoTime();
        // Turns the setting on under a unique id; the finally block deletes that row so later runs
        // start without it.
        DB.update(DBRoute.workflow, "insert into t_wf_confcenter (fid, fkey, fvalue) values (?, 'workflow.participant.principalWhenSuperiorEmpty', 'true')",
                new Object[] {setting});
        try {
            // P has no superior, so with the setting D1's head M1 is chosen.
            assertEquals(m1, handler(run(p, superior), "UT1"), "P's department head");
            Long procInstId = run(s, superior, indirect);
            // S's superior is M1; once M1 approves, the indirect superior of S resolves to H.
            assertEquals(m1, handler(procInstId, "UT1"));
            approve(procInstId, "UT1", m1);
            assertEquals(h, handler(procInstId, "UT2"), "the head of the company above M1's department");
        } finally {
            DB.update(DBRoute.workflow, "delete from t_wf_confcenter where fid = ?", new Object[] {setting});
        }
        Long procInstId = run(p, superior);
        // Without the setting, P's superior node fails, leaving a dead-letter job whose exception
        // message contains the empty-participant text.
        assertNotNull(runJobsUntil(() -> query("select fid from t_wf_deadletterjob where fprocessinstanceid = ? and fexceptionmsg like '%参与人为空%'",
                procInstId)), "without the setting nobody is found, as before");
    }
}
