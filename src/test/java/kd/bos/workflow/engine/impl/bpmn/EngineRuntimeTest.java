/*
 * Deploys small audit flows on the test bill through the TestFlows helpers and checks what the
 * engine does at run time. The cases are event-triggered starts, withdrawal and handled-task
 * queries, circulation, termination, a sub-process, a conversion job retried without target keys,
 * and the application-id upgrade. Each test deploys its own flow under a nanoTime key for a new
 * bill and starts it by signal as user 1. It then drives background jobs with runJobsUntil and
 * reads engine tables directly with SQL. Tests that switch the current user rely on the after-each
 * hook to reset it to 1.
 */
package kd.bos.workflow.engine.impl.bpmn;

import static kd.bos.host.TestFlows.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.api.ApiResult;
import kd.bos.host.Launcher;
import kd.bos.host.TestFlows;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.api.TaskCirculateApiService;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.management.AbandonProcessCmd;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.upgrade.ModelAndProcdefApplicationIdUpgradeServiceImpl;

/**
 * Engine jobs on a deployed audit flow (start - submit - approve - end of the test bill): a bill
 * event starts it, the submitted bill can be withdrawn, tasks are live engine tasks with starter
 * and bill name, circulation, terminate, and the application-id upgrade.
 */
class EngineRuntimeTest {

	/**
	 * Entity number of the test bill that every flow here is bound to.
	 */
	private static final String BILL = "tst_auditbill";
	/**
	 * Fragment appended to approval node properties (it starts with a comma), defining Consent as
	 * the default approve decision and Abort as terminate. The complete calls below pass
	 * auditNumber Consent.
	 */
	private static final String CONSENT = ",\"decisionOptions\":[{\"number\":\"Consent\",\"name\":\"同意\",\"auditType\":\"approve\",\"defaultDecision\":true},"
			+ "{\"number\":\"Abort\",\"name\":\"终止\",\"auditType\":\"terminate\"}]";

	private static WorkflowService ws;
	private static ProcessEngineConfigurationImpl cfg;

	@BeforeAll
	static void boot() {
		Launcher.boot();
		ws = ServiceFactory.getService(WorkflowService.class);
		cfg = (ProcessEngineConfigurationImpl) ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration();
	}

	@AfterEach
	void backToAdmin() {
		// Runs after each test because some tests act as the approver, while start signals as user
		// 1.
		RequestContext.get().setUserId("1");
	}

	/** Deploys the flow with extra process and approval node properties; returns its key. */
	private static String deploy(long approver, String processProps, String approvalProps) {
		// The nanoTime key makes each deployment distinct, so definitions from earlier tests or
		// runs are never picked up.
		String key = "er" + System.nanoTime();
		ModelEntity model = model(key, "审批流", BILL);
		model.setEntraBillId(BILL);
		// Lays out signal start, UT1 submit for a fresh participant, UT2 audit for the approver
		// with CONSENT plus approvalProps, then end. processProps go into the process-level
		// properties.
		return TestFlows.deploy(save(model, graph(key, "审批流", BILL, processProps,
				shape("Start", "StartSignalEvent", "\"name\":\"开始\"", "f1"), shape("f1", "SequenceFlow", "", "UT1"),
				shape("UT1", "UserTask", "\"name\":\"提交\"," + participant(newUser()), "f2"), shape("f2", "SequenceFlow", "", "UT2"),
				shape("UT2", "AuditTask", "\"name\":\"审批\"," + participant(approver) + CONSENT + approvalProps, "f3"),
				shape("f3", "SequenceFlow", "", "End"), shape("End", "EndNoneEvent", ""))));
	}

	/** Starts the flow for the bill as the addressing job does; returns the instance id. */
	private static Long start(String key, String billId) {
		// Signals as user 1, then looks up the root execution of the bill.
		signal(key, BILL, billId, "1");
		return instanceOf(billId);
	}

	private static Long instanceOf(String billId) {
		// fparentid = 0 selects the root execution, that is the process instance, of the bill's
		// business key.
		return query("select fid from t_wf_execution where fbusinesskey = ? and fparentid = 0", billId);
	}

	private static Long approvalTask(Long procInstId) throws InterruptedException {
		// Keeps running jobs until a task row for UT2 exists in this instance.
		return runJobsUntil(() -> query("select fid from t_wf_task where fprocinstid = ? and ftaskdefid = 'UT2'", procInstId));
	}

	private static String text(String sql, Object... params) {
		// Returns the first column of the first row as a string, or null when the query returns no
		// row.
		return DB.query(DBRoute.workflow, sql, params, rs -> rs.next() ? rs.getString(1) : null);
	}

	@Test
	void billEventStartsTheProcessConfiguredForTheBill() throws InterruptedException {
		String event = "evt" + System.nanoTime();
		// The process properties list the bill as a start item at UT1 and add an event start item
		// for the unique event number, so only that event should start this flow.
		String key = deploy(newUser(), ",\"startItems\":[{\"entitynumber\":\"" + BILL + "\",\"nodeid\":\"UT1\",\"allowstart\":true}],"
				+ "\"evtStartItems\":[{\"eventNumber\":\"" + event + "\"}]", "");
		String billId = newBill();
		ws.getRuntimeService().tryTriggerProcessByEvent(BILL, new String[] { billId }, event, new HashMap<>());
		// The event trigger works through jobs, so they are driven until an instance for the bill
		// appears.
		Long procInstId = runJobsUntil(() -> instanceOf(billId));
		assertNotNull(procInstId, "the event started the process for the bill");
		// The started instance's definition, reached through the execution's procdef id, must
		// carry the deployed key.
		assertEquals(key, text("select d.fkey from t_wf_execution e join t_wf_procdef d on d.fid = e.fprocdefid where e.fid = ?", procInstId));
		String other = newBill();
		ws.getRuntimeService().tryTriggerProcessByEvent(BILL, new String[] { other }, "evt-none", new HashMap<>());
		// For an event that no flow is configured for, waiting ends once no timer job remains for
		// the other bill, since the lambda returns null to keep waiting.
		runJobsUntil(() -> query("select count(*) from t_wf_timerjob where fbusinesskey = ?", other) == 0L ? Boolean.TRUE : null);
		assertNull(instanceOf(other), "an event no process is configured for starts nothing");
	}

	@Test
	void submittedBillCanBeWithdrawnAndItsTasksAreLiveEngineTasks() throws InterruptedException {
		long approver = newUser();
		String billId = newBill();
		Long procInstId = start(deploy(approver, "", ""), billId);
		Long taskId = approvalTask(procInstId);
		assertNotNull(taskId);
		// The task is active ('1') and has source wf in both the runtime and the history table.
		assertEquals("1", text("select fisactive from t_wf_task where fid = ?", taskId));
		assertEquals("wf", text("select fsource from t_wf_task where fid = ?", taskId));
		assertEquals("wf", text("select fsource from t_wf_hitaskinst where fid = ?", taskId));
		// The bill is loaded by id, and its wfCanWithdraw list must hold exactly this bill id.
		Map<String, List<String>> canWithdraw = ws.getTaskService().canWithdraw(
				BusinessDataServiceHelper.load(BILL, "id", new kd.bos.orm.query.QFilter[] { new kd.bos.orm.query.QFilter("id", "=", Long.valueOf(billId)) }));
		assertEquals(List.of(billId), canWithdraw.get("wfCanWithdraw"));

		ws.getTaskService().complete(taskId, approver, new HashMap<>(Map.of("auditNumber", "Consent", "auditType", "approve")));
		// A history comment on the task shows that the completion has been processed by the jobs.
		assertNotNull(runJobsUntil(() -> query("select fid from t_wf_hicomment where ftaskid = ?", taskId)));
		// The handled-task query runs as the approver; the after-each hook restores user 1.
		RequestContext.get().setUserId(String.valueOf(approver));
		List<Map<String, Object>> handled = ws.getTaskService().getHandledTaskForProcessAssistant(approver, 1, 10, null, null, null, null, null);
		assertEquals(1, handled.size());
		assertEquals(taskId, handled.get(0).get("taskId"));
		assertNotNull(handled.get(0).get("billName"), "the handled task names its bill");
		assertNotNull(handled.get(0).get("initiator"), "the handled task names its sender");
	}

	@Test
	void autoCirculateNodeCirculatesAndAMultiLanguageCirculationIsSent() throws InterruptedException {
		long approver = newUser();
		long reader = newUser();
		long other = newUser();
		// Approval node properties: on a Consent match, circulate to the reader with a suggestion.
		Long procInstId = start(deploy(approver, "", ",\"circulateModel\":{\"circulateWhenMatch\":true,\"circulate\":{\"trigger\":\"Consent\","
				+ "\"suggestion\":\"请阅\",\"participant\":[" + person(reader) + "]}}"), newBill());
		Long taskId = approvalTask(procInstId);
		RequestContext.get().setUserId(String.valueOf(approver));
		// Manual circulation by the approver to a third user through the API, with a message keyed
		// by zh_CN.
		ApiResult r = new TaskCirculateApiService().doCustomService(new HashMap<>(Map.of("taskId", taskId, "userId", String.valueOf(other),
				"circulationMsg", "{\"zh_CN\":\"请阅\"}")));
		assertTrue(r.getSuccess(), r.getMessage());
		// One handle-log query serves both the manual circulation and the configured one.
		String circulated = "select fid from t_wf_taskhandlelog where ftaskid = ? and fassigneeid = ? and ftype = 'circulation'";
		assertNotNull(query(circulated, taskId, other));

		ws.getTaskService().complete(taskId, approver, new HashMap<>(Map.of("auditNumber", "Consent", "auditType", "approve")));
		// Only after the Consent approval does the node's configured circulation reach the reader,
		// again through jobs.
		assertNotNull(runJobsUntil(() -> query(circulated, taskId, reader)), "the approved node circulated the bill");
	}

	@Test
	void terminateEndsTheInstance() throws InterruptedException {
		Long procInstId = start(deploy(newUser(), "", ""), newBill());
		assertNotNull(approvalTask(procInstId));
		// The abandon command runs directly on the engine's command executor.
		cfg.getCommandExecutor().execute(new AbandonProcessCmd(procInstId));
		// Termination shows as an end time on the history instance, and no execution row remains.
		assertNotNull(runJobsUntil(() -> query("select fid from t_wf_hiprocinst where fid = ? and fendtime is not null", procInstId)));
		assertNull(query("select fid from t_wf_execution where fprocinstid = ?", procInstId));
	}

	@Test
	void applicationIdUpgradeRunsToSuccess() {
		deploy(newUser(), "", "");
		// Runs the upgrade's pre-SQL step with these arguments; the result map's success entry
		// must be TRUE.
		Map<String, Object> result = new ModelAndProcdefApplicationIdUpgradeServiceImpl().beforeExecuteSql("1", "1", "wf", "x.sql");
		assertEquals(Boolean.TRUE, result.get("success"), String.valueOf(result));
	}

	@Test
	void aFlowRunsTheNodeInItsSubProcessBeforeTheApproval() throws InterruptedException {
		String key = "sp" + System.nanoTime();
		ModelEntity model = model(key, "审批流", BILL);
		model.setEntraBillId(BILL);
		// The sub-process shape's JSON gets its final closing brace replaced by a childShapes
		// array holding its own start, UT1 submit task and end.
		String subProcess = shape("SP", "SubProcess", "\"name\":\"子流程\"", "f2").replaceFirst("}$", ",\"childShapes\":["
				+ String.join(",", shape("SStart", "StartNoneEvent", "\"name\":\"开始\"", "sf1"), shape("sf1", "SequenceFlow", "", "UT1"),
						shape("UT1", "UserTask", "\"name\":\"提交\"," + participant(newUser()), "sf2"), shape("sf2", "SequenceFlow", "", "SEnd"),
						shape("SEnd", "EndNoneEvent", "")) + "]}");
		TestFlows.deploy(save(model, graph(key, "审批流", BILL, "",
				shape("Start", "StartSignalEvent", "\"name\":\"开始\"", "f1"), shape("f1", "SequenceFlow", "", "SP"), subProcess,
				shape("f2", "SequenceFlow", "", "UT2"), shape("UT2", "AuditTask", "\"name\":\"审批\"," + participant(newUser()) + CONSENT, "f3"),
				shape("f3", "SequenceFlow", "", "End"), shape("End", "EndNoneEvent", ""))));
		Long procInstId = start(key, newBill());
		assertNotNull(approvalTask(procInstId));
		// A history activity row for UT1 shows that the node inside the sub-process ran.
		assertNotNull(query("select fid from t_wf_hiactinst where fprocinstid = ? and factid = 'UT1'", procInstId));
	}

	@Test
	void aConversionJobWithATargetBillButNoKeysGoesOnThroughTheBillNode() throws InterruptedException {
		String key = "cv" + System.nanoTime();
		// The first line carries a bill relationship for automatic conversion to target bills and
		// leads into the bill task BT1.
		TestFlows.deploy(key, "审批流", BILL, "", shape("Start", "StartSignalEvent", "\"name\":\"开始\"", "f1"),
				shape("f1", "SequenceFlow", "\"billRelationshipModel\":{\"relationType\":\"botpTargetBills\",\"conversionMode\":\"auto\"}", "BT1"),
				shape("BT1", "BillTask", "\"name\":\"单据\"", "f2"), shape("f2", "SequenceFlow", "", "UT2"),
				shape("UT2", "UserTask", "\"name\":\"审批\"," + participant(newUser()), "f3"),
				shape("f3", "SequenceFlow", "", "End"), shape("End", "EndNoneEvent", ""));
		Long procInstId = start(key, newBill());
		// the line's conversion finds no rule and is retried later; the retry names the target bill but no key of it
		assertNotNull(runJobsUntil(() -> query("select fid from t_wf_jobrecord where fprocessinstanceid = ? and fduedate is not null", procInstId)));
		// Rewrites that retry to name the test bill as target with an empty key list, and moves
		// its due date back to new Date(0) so the next job run takes it at once.
		DB.update(DBRoute.workflow, "update t_wf_jobrecord set fhandlercfg = ?, fduedate = ? where fprocessinstanceid = ?",
				new Object[] { "{\"targetEntityNumber\":\"" + BILL + "\",\"targetBusinesskeys\":[]}", new java.util.Date(0), procInstId });
		assertNotNull(approvalTask(procInstId), "the process went on past the bill node");
	}
}
