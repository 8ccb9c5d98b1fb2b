/*
 * Deploys a submit-then-approve flow whose approval node UT2 carries an interrupting boundary
 * timer that is due at once (PT0S). It then checks that AcquireTimerJobsTask moves that timer job
 * out of the timer jobs and that running it ends the flow. The steps must follow this order,
 * because the timer job only exists once the jobs have created UT2's task.
 */
package kd.bos.workflow.engine.impl.asyncexecutor;

import static kd.bos.host.TestFlows.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.host.Launcher;
import kd.bos.workflow.engine.impl.asyncexecutor.schedule.AcquireTimerJobsTask;

/** A timer on an approval node: once due, the scheduled task moves its job to the executable jobs and it runs. */
class AcquireTimerJobsTaskTest {

	@BeforeAll
	static void boot() {
		Launcher.boot();
	}

	@Test
	void dueTimerJobIsMovedToExecutableAndRun() throws InterruptedException {
		String user = participant(newUser());
		// Because cancelActivity is true, firing the timer ends UT2's task, and the timer's flow
		// f4 goes straight to End.
		String key = deploy("tm" + System.nanoTime(), "定时", "tst_auditbill", "", shape("Start", "StartSignalEvent", "\"name\":\"开始\"", "f1"),
				shape("f1", "SequenceFlow", "", "UT1"), shape("UT1", "UserTask", "\"name\":\"提交\"," + user, "f2"), shape("f2", "SequenceFlow", "", "UT2"),
				shape("UT2", "UserTask", "\"name\":\"审批\"," + user, "f3"), shape("f3", "SequenceFlow", "", "End"),
				shape("BT", "BoundaryTimerEvent", "\"attachedToRefId\":\"UT2\",\"cancelActivity\":true,\"timeDuration\":\"PT0S\"", "f4"),
				shape("f4", "SequenceFlow", "", "End"), shape("End", "EndNoneEvent", ""));
		String billId = newBill();
		signal(key, "tst_auditbill", billId, RequestContext.get().getUserId());
		Long procInstId = query("select fid from t_wf_execution where fbusinesskey = ? and fparentid = 0", billId);

		assertNotNull(runJobsUntil(() -> query("select fid from t_wf_task where fprocinstid = ? and ftaskdefid = 'UT2'", procInstId)),
				"the approval task is created");
		// Only one timer exists in this flow, so the instance's first timer job row is UT2's.
		Long timerJob = query("select fid from t_wf_timerjob where fprocessinstanceid = ?", procInstId);
		assertNotNull(timerJob, "the approval node's timer is waiting");

		// Called directly with the current context and an empty parameter map.
		new AcquireTimerJobsTask().execute(RequestContext.get(), new HashMap<>());
		assertNull(query("select fid from t_wf_timerjob where fid = ?", timerJob), "the due timer job left the timer jobs");
		// Here runJobsUntil takes a boolean condition: the moved job runs and the instance is left
		// with no execution.
		assertTrue(runJobsUntil(() -> query("select fid from t_wf_execution where fprocinstid = ?", procInstId) == null),
				"the timer fired and the instance went on to its end");
		assertNull(query("select fid from t_wf_task where fprocinstid = ?", procInstId), "the approval was cancelled");
	}
}
