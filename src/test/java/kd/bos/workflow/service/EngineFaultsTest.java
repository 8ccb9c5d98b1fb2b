/*
 * Runs approval flows for bos_user bills on the booted engine. deploy builds a start, submit,
 * approval chain with one approval node per approver. start raises the start signal as the bill's
 * user and runs jobs until node AT1 has a task. task and cycle read the task table and the
 * engine's calculated circle of activities. The tests drive flows through the approval page,
 * TaskService calls, the timer job and the command executor, then check tables, end types,
 * monitoring pages and the operation log. The request context's user is shared state: start and
 * the tests switch it and set it back to "1", and an AfterEach also restores it.
 */
package kd.bos.workflow.service;

import static kd.bos.host.TestFlows.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Launcher;
import kd.bos.host.TestFlows;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.asyncexecutor.schedule.AcquireTimerJobsTask;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.management.AbandonProcessCmd;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterNavigationEntity;
import kd.bos.workflow.engine.impl.util.ViewFlowchartUtil;
import kd.bos.workflow.exception.WFTaskException;
import kd.bos.workflow.service.impl.ServiceFactory;

/** Flows of bos_user with approval nodes in a row, as approvers, the task centre and the scheduler meet them. */
class EngineFaultsTest {

	/**
	 * Set once in boot and shared by every test.
	 */
	private static WorkflowService ws;
	private static TaskService tasks;

	@BeforeAll
	static void boot() {
		Launcher.boot();
		ws = ServiceFactory.getService(WorkflowService.class);
		tasks = ProcessEngines.getDefaultProcessEngine().getTaskService();
	}

	@AfterEach
	void backToAdmin() {
		// A test that fails after switching to an approver would otherwise leave the next test
		// running as that user.
		RequestContext.get().setUserId("1");
	}

	/** Deploys start - submit - approval nodes AT1, AT2 ... (one per approver, with the extra properties) - end. */
	private static String deploy(String extra, long... approvers) {
		// Each shape names its outgoing flow last, and flow ids are "f" plus the source node id.
		// So "fUT1" leaves UT1 and is the first flow the loop builds. User 1 handles the submit
		// node UT1.
		StringBuilder shapes = new StringBuilder(shape("Start", "StartSignalEvent", "", "f0") + "," + shape("f0", "SequenceFlow", "", "UT1") + ","
				+ shape("UT1", "UserTask", "\"name\":\"提交\"," + participant(1L), "fUT1"));
		String prev = "UT1";
		for (int i = 1; i <= approvers.length; i++) {
			// extra is placed just before the participant, so it must be empty or end with a
			// comma. Each node offers the single decision Consent of audit type approve. With two
			// approvers the chain runs UT1, fUT1, AT1, fAT1, AT2, fAT2, End.
			shapes.append(',').append(shape("f" + prev, "SequenceFlow", "", "AT" + i)).append(',').append(shape("AT" + i, "AuditTask", "\"name\":\"审批"
					+ i + "\"," + extra + participant(approvers[i - 1]) + ",\"decisionOptions\":[{\"number\":\"Consent\",\"name\":\"同意\",\"auditType\":\"approve\"}]", "fAT" + i));
			prev = "AT" + i;
		}
		shapes.append(',').append(shape("f" + prev, "SequenceFlow", "", "End")).append(',').append(shape("End", "EndNoneEvent", ""));
		// The nanoTime suffix keeps the process key unique, so lookups by fkey find only this
		// deployment.
		return TestFlows.deploy("ef" + System.nanoTime(), "审批流", "bos_user", "", shapes.toString());
	}

	/** The bill's user starts the flow for it; returns the instance once the jobs made its first approval task. */
	private static Long start(String key, long bill) throws InterruptedException {
		// The signal is raised as the bill's own user. The finally block puts user 1 back even if
		// signal throws.
		RequestContext.get().setUserId(String.valueOf(bill));
		try {
			signal(key, "bos_user", String.valueOf(bill), "1");
		} finally {
			RequestContext.get().setUserId("1");
		}
		// fparentid = 0 picks the instance's root execution. Matching on both key and bill
		// separates the instances when one definition is started for several bills.
		Long procInstId = query("select e.fid from t_wf_execution e join t_wf_procdef d on d.fid = e.fprocdefid where d.fkey = ? and e.fbusinesskey = ? and e.fparentid = 0",
				key, String.valueOf(bill));
		// The assertion fails when no AT1 task turns up, so callers can rely on AT1 having a task.
		assertNotNull(runJobsUntil(() -> task(procInstId, "AT1")));
		return procInstId;
	}

	private static Long task(Long procInstId, String node) {
		// Tests treat a null result as no live task at that node.
		return query("select fid from t_wf_task where fprocinstid = ? and ftaskdefid = ?", procInstId, node);
	}

	private static List<String> cycle(Long procInstId) {
		// Gives activity ids in circle order, for example Start, UT1, AT1 while AT1 waits.
		return tasks.calcultorCircle(procInstId).stream().map(HistoricActivityInstanceEntity::getActivityId).toList();
	}

	@Test
	void theApprovalPageHandsTheFlowToTheNextApproverAndTheCycleFollows() throws InterruptedException {
		long first = newUser();
		long second = newUser();
		Long procInstId = start(deploy("", first, second), first);
		assertEquals("1", RequestContext.get().getUserId(), "the jobs of the starter leave the caller as it was");
		assertEquals(List.of("Start", "UT1", "AT1"), cycle(procInstId));
		// The preview is asked for with the first approver's id as a string. Its first entry's
		// users must name the second approver.
		List<Map<String, Object>> next = tasks.getNextUserTaskNode(String.valueOf(first));
		assertEquals(second, ((DynamicObjectCollection) next.get(0).get("users")).get(0).getLong("id"), "the preview names the next approver");

		// The page is opened as the first approver, so the AT1 task is theirs to handle.
		RequestContext.get().setUserId(String.valueOf(first));
		FormShowParameter p = new FormShowParameter();
		p.setFormId("wf_approvalbill");
		p.setCustomParam("taskId", String.valueOf(task(procInstId, "AT1")));
		p.setCustomParam("type", "toHandle");
		FormView page = new FormView(p);
		page.bindPlugins();
		assertTrue(page.open());
		page.getModel().setValue("msg_approval", "同意");
		page.getControl("Consent").click();
		assertTrue(page.isClosed(), page.getMessages().toString());

		RequestContext.get().setUserId("1");
		// Back to user 1 before running the jobs that carry the flow on to AT2.
		Long secondTask = runJobsUntil(() -> task(procInstId, "AT2"));
		assertEquals(second, query("select fuserid from t_wf_participant where ftaskid = ?", secondTask));
		assertEquals(List.of("Start", "UT1", "AT1", "AT2"), cycle(procInstId));

		// Completing AT2 with no variables is the last approval, so the instance ends and End
		// joins the circle.
		tasks.complete(secondTask, second, new HashMap<>());
		assertNotNull(runJobsUntil(() -> query("select fid from t_wf_hiprocinst where fid = ? and fendtime is not null", procInstId)));
		assertEquals(List.of("Start", "UT1", "AT1", "AT2", "End"), cycle(procInstId));
	}

	@Test
	void theFlowchartOfAnInstanceAtAHandlingNodeWithNoDecisionOptionsIsWorkedOut() throws InterruptedException {
		long handler = newUser();
		// Built directly, not through deploy, because UT2 is a UserTask, a handling node with no
		// decision options.
		String key = TestFlows.deploy("ef" + System.nanoTime(), "办理流", "bos_user", "", shape("Start", "StartSignalEvent", "", "f0"),
				shape("f0", "SequenceFlow", "", "UT1"), shape("UT1", "UserTask", "\"name\":\"提交\"," + participant(1L), "f1"),
				shape("f1", "SequenceFlow", "", "UT2"), shape("UT2", "UserTask", "\"name\":\"办理\"," + participant(handler), "f2"),
				shape("f2", "SequenceFlow", "", "End"), shape("End", "EndNoneEvent", ""));
		signal(key, "bos_user", String.valueOf(handler), "1");
		// The handler's id is the business key. It is new for each newUser call, so only this
		// instance's root execution matches.
		Long procInstId = query("select fid from t_wf_execution where fbusinesskey = ? and fparentid = 0", String.valueOf(handler));
		assertNotNull(runJobsUntil(() -> task(procInstId, "UT2")));
		// Collects the exception message of each flowchart item not marked normal. An empty list
		// means every item was worked out.
		assertEquals(List.of(), tasks.fullViewFlowchar(procInstId, Boolean.TRUE).getPcrData().stream().filter(i -> !i.getIsNormal())
				.map(i -> i.getExceptionMsg()).toList());
	}

	@Test
	void monitoringPagesAndNavigationCountTheApproversTasks() throws InterruptedException {
		long approver = newUser();
		String key = deploy("", approver);
		Long one = start(key, approver);
		// The second instance uses the same definition but another user's bill. Both AT1 tasks
		// still go to approver.
		Long two = start(key, newUser());
		// The filter fragment is added to the monitoring query, and params gives it the definition
		// id of the first instance.
		String filter = " and a.fprocdefid = ?";
		List<Object> params = List.of(query("select fprocdefid from t_wf_execution where fid = ?", one));
		// The first two arguments differ between these calls: (10, 1) returns both tasks, while
		// (1, 1) and (1, 2) return one each.
		assertEquals(2, ws.getRuntimeService().getTaskMonitoringData(10, 1, filter, params, null).size());
		Object firstPage = ws.getRuntimeService().getTaskMonitoringData(1, 1, filter, params, null).get(0).get("id");
		Object secondPage = ws.getRuntimeService().getTaskMonitoringData(1, 2, filter, params, null).get(0).get("id");
		// Both lists are sorted, so the check ignores which page holds which task.
		assertEquals(List.of(task(one, "AT1"), task(two, "AT1")).stream().sorted().toList(),
				List.of((Long) firstPage, (Long) secondPage).stream().sorted().toList());

		// The first "task" navigation entry has a bos_user child that counts both AT1 tasks of the
		// approver.
		TaskCenterNavigationEntity toHandle = tasks.getMCNavigationData(approver).get("task").get(0);
		assertEquals("bos_user", toHandle.getChildren().get(0).getNumber());
		assertEquals(2, toHandle.getChildren().get(0).getCount());
	}

	@Test
	void aHandledTaskIsWithdrawnAndALiveOneIsRefusedWithTheReason() throws InterruptedException {
		long first = newUser();
		long second = newUser();
		Long procInstId = start(deploy("", first, second), first);
		Long firstTask = task(procInstId, "AT1");
		tasks.complete(firstTask, first, new HashMap<>());
		Long secondTask = runJobsUntil(() -> task(procInstId, "AT2"));
		// AT2 has not been handled by second yet, so withdrawTask throws, and its message must
		// contain the reason text.
		WFTaskException refused = assertThrows(WFTaskException.class, () -> tasks.withdrawTask(secondTask, second));
		assertTrue(refused.getMessage().contains("任务尚未处理"), refused.getMessage());

		// After withdrawing the handled AT1 task, a new AT1 task appears and no AT2 task is left.
		tasks.withdrawAbandonTask(firstTask, first);
		assertNotNull(runJobsUntil(() -> task(procInstId, "AT1")));
		assertNull(task(procInstId, "AT2"));
	}

	@Test
	void anExpiredTaskIsHandledByTheNodesExpiryOperation() throws InterruptedException {
		// a fixed expiry time, and an expression giving it in the node's time unit
		for (String[] time : new String[][] {{"\"expireType\":\"fixedValue\",\"expireTime\":\"1m\"", "1", "minute", "60000"},
				{"\"expireType\":\"expression\",\"expireTime\":\"${1 + 1}\",\"timeUnit\":\"h\"", "2", "hour", "7200000"}}) {
			long approver = newUser();
			String expiry = "\"autoAudit\":{},\"expireModel\":{\"expirebtn\":true," + time[0] + ",\"timeControls\":[{\"controlType\":\"beforeDuration\",\"duration\":"
					+ time[1] + ",\"timeType\":\"" + time[2] + "\",\"operation\":{\"operationNumber\":\"autoAuditExpire\","
					+ "\"config\":\"{\\\"autoDecisionWhenMatch\\\":\\\"Consent\\\",\\\"autoOpinionWhenMatch\\\":\\\"超时同意\\\"}\"}}]},";
			Long procInstId = start(deploy(expiry, approver), approver);
			Long taskId = task(procInstId, "AT1");
			Date[] dates = DB.query(DBRoute.workflow, "select fcreatedate, fduedate from t_wf_task where fid = ?", new Object[] {taskId},
					rs -> rs.next() ? new Date[] {rs.getTimestamp(1), rs.getTimestamp(2)} : null);
			// The due date minus the creation date must equal the expected gap exactly.
			assertEquals(Long.parseLong(time[3]), dates[1].getTime() - dates[0].getTime(), time[0]);
			// Runs timer acquisition once with the current context. The jobs are then run until
			// the task and, since AT1 is the only approval, the whole process have ended.
			new AcquireTimerJobsTask().execute(RequestContext.get(), new HashMap<>());
			assertNotNull(runJobsUntil(() -> query("select fid from t_wf_hitaskinst where fid = ? and fendtime is not null", taskId)));
			assertNotNull(runJobsUntil(() -> query("select fid from t_wf_hiprocinst where fid = ? and fendtime is not null", procInstId)));
		}
	}

	/**
	 * The historic end time must be set before fendtype is read.
	 */
	private static String endType(Long procInstId) throws InterruptedException {
		assertNotNull(runJobsUntil(() -> query("select fid from t_wf_hiprocinst where fid = ? and fendtime is not null", procInstId)));
		return DB.query(DBRoute.workflow, "select fendtype from t_wf_hiprocinst where fid = ?", new Object[] {procInstId}, rs -> rs.next() ? rs.getString(1) : null);
	}

	@Test
	void aNormalATerminatedAndAWithdrawnApplicationKeepTheirEndTypesAndTheFlowchartKnowsTheTerminatedOne() throws InterruptedException {
		long approver = newUser();
		String key = deploy("", approver);
		Long normal = start(key, approver);
		tasks.complete(task(normal, "AT1"), approver, new HashMap<>());
		Long terminated = start(key, newUser());
		ProcessEngineConfigurationImpl cfg = (ProcessEngineConfigurationImpl) ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration();
		// The abandon command runs through the engine's command executor with a reason and the
		// type "forceAbort".
		cfg.getCommandExecutor().execute(new AbandonProcessCmd(terminated, new LocaleString("wrong bill"), "forceAbort"));
		Long withdrawn = start(key, newUser());
		tasks.withdrawTask(null, withdrawn);
		// The expected end types are 10 for the completed instance, 40 for the abandoned one and
		// 20 for the withdrawn one, each read once its instance has ended.
		assertEquals(List.of("10", "40", "20"), List.of(endType(normal), endType(terminated), endType(withdrawn)));
		assertTrue(ViewFlowchartUtil.isTerminate(terminated));
		assertFalse(ViewFlowchartUtil.isTerminate(normal));
	}

	@Test
	void theOperationLogOfAnAdministratorsTransferNamesTheOperatorAndTheReceiver() throws InterruptedException {
		long approver = newUser();
		long receiver = newUser();
		Long procInstId = start(deploy("", approver), approver);
		// Run as user 1. An empty "details" entry counts as success, and the whole map is shown if
		// it is not empty.
		Map<String, String> result = tasks.adminTransferTasks(String.valueOf(task(procInstId, "AT1")), String.valueOf(receiver), new LocaleString("请处理"), false);
		assertTrue(result.get("details").isEmpty(), result.toString());
		ListShowParameter p = new ListShowParameter();
		p.setFormId("bos_list");
		p.setBillFormId("wf_operationlog");
		ListView log = new ListView(p);
		log.bindPlugins();
		log.open();
		// Loads up to 1000 list rows and keeps only this instance's transfer rows. Exactly one
		// must remain, its owner naming user 1 as operator and then the receiver.
		List<String> owners = log.loadData(0, 1000).stream().filter(r -> procInstId.equals(r.get("procinstid")) && "transfer".equals(r.get("type")))
				.map(r -> r.getString("owner")).toList();
		assertEquals(List.of(WfUtils.findUserName(1L) + " [转交给] " + WfUtils.findUserName(receiver)), owners);
	}
}
