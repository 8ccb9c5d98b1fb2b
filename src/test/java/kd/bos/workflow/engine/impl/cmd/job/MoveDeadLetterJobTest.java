/*
 * Starts a flow whose second user task names an approver id with no user row, runs jobs until the
 * instance's job lands in the dead-letter table, and checks that no task was made. The test then
 * inserts that user, moves the dead letter back through the management service, and checks that
 * the job row has gone. It runs jobs again until the approver's task appears, completes it, and
 * waits for the instance's history row to get an end time.
 */
package kd.bos.workflow.engine.impl.cmd.job;

import static kd.bos.host.TestFlows.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Launcher;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * A job that cannot find its approver goes to the dead letters; once the approver exists, the dead
 * letter moved back through the management service runs and the instance goes on to its end.
 */
class MoveDeadLetterJobTest {

	/**
	 * Set in boot() after Launcher.boot(), so it is only read once the host is up.
	 */
	private static WorkflowService ws;

	@BeforeAll
	static void boot() {
		Launcher.boot();
		ws = ServiceFactory.getService(WorkflowService.class);
	}

	@Test
	void deadLetterMovedBackRunsAndTheInstanceGoesOn() throws InterruptedException {
		// The id lies in [7,000,000,000, 8,000,000,000): for example, a nanoTime of
		// 12,345,678,901,234 leaves 678,901,234 after the modulo, giving 7,678,901,234.
		long approver = System.nanoTime() % 1_000_000_000L + 7_000_000_000L; // no such user yet
		String key = "mdl" + System.nanoTime();
		// UT1 names user 1; UT2 names the approver who does not exist yet.
		deploy(key, "审批流", "tst_auditbill", "", shape("Start", "StartSignalEvent", "\"name\":\"开始\"", "f1"),
				shape("f1", "SequenceFlow", "", "UT1"), shape("UT1", "UserTask", "\"name\":\"提交\"," + participant(1L), "f0"),
				shape("f0", "SequenceFlow", "", "UT2"), shape("UT2", "UserTask", "\"name\":\"审批\"," + participant(approver), "f2"),
				shape("f2", "SequenceFlow", "", "End"), shape("End", "EndNoneEvent", ""));
		String billId = newBill();
		signal(key, "tst_auditbill", billId, RequestContext.get().getUserId());
		Long procInstId = query("select fid from t_wf_execution where fbusinesskey = ? and fparentid = 0", billId);
		// Jobs are run until the instance has a dead-letter row, whose id is what gets moved back.
		Long deadLetter = runJobsUntil(() -> query("select fid from t_wf_deadletterjob where fprocessinstanceid = ?", procInstId));
		assertNotNull(deadLetter, "the job without its approver is a dead letter");
		assertNull(query("select fid from t_wf_task where fprocinstid = ?", procInstId));

		// The user row now exists with the approver's id and is enabled, so the retried job can
		// resolve the participant.
		DB.update(DBRoute.basedata, "insert into t_sec_user (fid, fnumber, fusername, fenable) values (?, ?, ?, '1')",
				new Object[] { approver, "u" + approver, "u" + approver });
		ws.getManagementService().activateProcessInstanceByDeadLetterJob(deadLetter);
		// Moving the job back must remove its dead-letter row.
		assertNull(query("select fid from t_wf_deadletterjob where fid = ?", deadLetter));

		Long taskId = runJobsUntil(() -> query("select fid from t_wf_task where fprocinstid = ? and ftaskdefid = 'UT2'", procInstId));
		assertNotNull(taskId, "the moved-back job gives the approver the task");
		// The task's participant row must name the approver.
		assertEquals(approver, query("select fuserid from t_wf_participant where ftaskid = ? and ftype = 'participant'", taskId));
		ws.getTaskService().complete(taskId, approver, new HashMap<>());
		assertNotNull(runJobsUntil(() -> query("select fid from t_wf_hiprocinst where fid = ? and fendtime is not null", procInstId)),
				"the instance reaches its end");
	}
}
