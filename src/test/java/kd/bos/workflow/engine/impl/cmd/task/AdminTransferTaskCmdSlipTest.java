/*
 * Starts a two-task flow whose tasks both name one approver, waits until the second task exists,
 * then runs the admin transfer command directly through the engine's command executor. The command
 * moves the task to another new user. The test checks that the result reports no details and that
 * the new participant row carries the task's process instance id.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import static kd.bos.host.TestFlows.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.host.Launcher;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;

/** The admin transfer writes the new participant link under the task's process instance. */
class AdminTransferTaskCmdSlipTest {

	@Test
	void newParticipantLinkCarriesTheProcessInstanceId() throws InterruptedException {
		// Boots inside the test, since the class has no @BeforeAll.
		Launcher.boot();
		// Cast to the implementation type to reach its command executor.
		ProcessEngineConfigurationImpl cfg = (ProcessEngineConfigurationImpl) ProcessEngines.getDefaultProcessEngine()
				.getProcessEngineConfiguration();
		long approver = newUser();
		long other = newUser();
		// deploy returns the key that signal needs.
		String key = deploy("atr" + System.nanoTime(), "审批流", "tst_auditbill", "", shape("Start", "StartSignalEvent", "\"name\":\"开始\"", "f1"),
				shape("f1", "SequenceFlow", "", "UT1"), shape("UT1", "UserTask", "\"name\":\"提交\"," + participant(approver), "f2"),
				shape("f2", "SequenceFlow", "", "UT2"), shape("UT2", "UserTask", "\"name\":\"审批\"," + participant(approver), "f3"),
				shape("f3", "SequenceFlow", "", "End"), shape("End", "EndNoneEvent", ""));
		String billId = newBill();
		signal(key, "tst_auditbill", billId, RequestContext.get().getUserId());
		Long procInstId = query("select fid from t_wf_execution where fbusinesskey = ? and fparentid = 0", billId);
		Long taskId = runJobsUntil(() -> query("select fid from t_wf_task where fprocinstid = ? and ftaskdefid = 'UT2'", procInstId));
		assertNotNull(taskId);

		// Task id and new user id are passed as strings, with a message and Boolean.FALSE as the
		// last argument.
		Map<String, String> result = cfg.getCommandExecutor().execute(
				new AdminTransferTaskCmd(String.valueOf(taskId), String.valueOf(other), new LocaleString("请处理"), Boolean.FALSE));
		// An empty details entry is taken as success; the whole result map is the failure text.
		assertTrue(result.get("details").isEmpty(), result.toString());
		assertEquals(procInstId, query("select fprocinstid from t_wf_participant where ftaskid = ? and fuserid = ? and ftype = 'participant'",
				taskId, other));
	}
}
