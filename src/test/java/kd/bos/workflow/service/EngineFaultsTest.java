package kd.bos.workflow.service;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Launcher;
import kd.bos.mvc.form.FormView;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.impl.asyncexecutor.schedule.AcquireAsyncJobsDueTask;
import kd.bos.workflow.engine.impl.asyncexecutor.schedule.AcquireTimerJobsTask;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterNavigationEntity;
import kd.bos.workflow.exception.WFTaskException;
import kd.bos.workflow.service.impl.ServiceFactory;

/** Flows of bos_user with approval nodes in a row, as approvers, the task centre and the scheduler meet them. */
class EngineFaultsTest {

	private static WorkflowService ws;
	private static TaskService tasks;
	private static ProcessEngineConfigurationImpl cfg;

	@BeforeAll
	static void boot() {
		Launcher.boot();
		ws = ServiceFactory.getService(WorkflowService.class);
		tasks = ProcessEngines.getDefaultProcessEngine().getTaskService();
		cfg = (ProcessEngineConfigurationImpl) ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration();
	}

	@AfterEach
	void backToAdmin() {
		RequestContext.get().setUserId("1");
	}

	private static long newUser() {
		long id = System.nanoTime() % 1_000_000_000L + 6_000_000_000L;
		DB.update(DBRoute.basedata, "insert into t_sec_user (fid, fnumber, fusername, fenable) values (?, ?, ?, '1')",
				new Object[] { id, "u" + id, "u" + id });
		return id;
	}

	private static Long query(String sql, Object... params) {
		return DB.query(DBRoute.workflow, sql, params, rs -> rs.next() ? rs.getLong(1) : null);
	}

	private static Long runJobsUntil(Supplier<Long> condition) throws InterruptedException {
		for (int i = 0; i < 100 && condition.get() == null; i++) {
			new AcquireAsyncJobsDueTask().execute(RequestContext.get(), new HashMap<>());
			Thread.sleep(30);
		}
		return condition.get();
	}

	private static String shape(String id, String stencil, String props, String next) {
		return "{\"resourceId\":\"" + id + "\",\"stencil\":{\"id\":\"" + stencil + "\"},\"properties\":{" + props + "},"
				+ (next == null ? "\"outgoing\":[]}" : stencil.equals("SequenceFlow") ? "\"target\":{\"resourceId\":\"" + next + "\"}}"
						: "\"outgoing\":[{\"resourceId\":\"" + next + "\"}]}");
	}

	private static String person(long user) {
		return "\"participant\":{\"participant\":[{\"type\":\"person\",\"value\":\"" + user + "\"}]}";
	}

	/** Deploys start - submit - approval nodes AT1, AT2 ... (one per approver, with the extra properties) - end. */
	private static String deploy(String extra, long... approvers) {
		String key = "ef" + System.nanoTime();
		StringBuilder shapes = new StringBuilder(shape("Start", "StartSignalEvent", "", "f0") + "," + shape("f0", "SequenceFlow", "", "UT1") + ","
				+ shape("UT1", "UserTask", "\"name\":\"提交\"," + person(1L), "fUT1"));
		String prev = "UT1";
		for (int i = 1; i <= approvers.length; i++) {
			shapes.append(',').append(shape("f" + prev, "SequenceFlow", "", "AT" + i)).append(',').append(shape("AT" + i, "AuditTask", "\"name\":\"审批"
					+ i + "\"," + extra + person(approvers[i - 1]) + ",\"decisionOptions\":[{\"number\":\"Consent\",\"name\":\"同意\",\"auditType\":\"approve\"}]", "fAT" + i));
			prev = "AT" + i;
		}
		shapes.append(',').append(shape("f" + prev, "SequenceFlow", "", "End")).append(',').append(shape("End", "EndNoneEvent", "", null));
		ModelEntity model = cfg.getCommandExecutor().execute(ctx -> ctx.getModelEntityManager().create());
		model.setKey(key);
		model.setName("审批流");
		model.setEntraBill("bos_user");
		model.setType("AuditFlow");
		Map<String, Object> resources = new HashMap<>();
		resources.put("graph_json", "{\"resourceId\":\"canvas\",\"stencil\":{\"id\":\"BPMNDiagram\"},\"properties\":{\"process_id\":\"" + key
				+ "\",\"number\":\"" + key + "\",\"name\":\"审批流\",\"processType\":\"AuditFlow\",\"entraBill\":\"bos_user\",\"bosVersion\":\"2.1.0\"},"
				+ "\"childShapes\":[" + shapes + "]}");
		ws.getRepositoryService().saveModel(model, resources);
		ws.getRepositoryService().createDeployment().name("t").addString(key + ".bpmn20.json", model.getId(),
				ws.getRepositoryService().getResourceById(model.getBPMNXMLID())).deploy();
		return key;
	}

	/** The bill's user starts the flow for it; returns the instance once the jobs made its first approval task. */
	private static Long start(String key, long bill) throws InterruptedException {
		Map<String, Object> vars = new HashMap<>();
		vars.put("_businessKey_", String.valueOf(bill));
		vars.put("_entityNumber_", "bos_user");
		vars.put("_initiator_", "1");
		RequestContext.get().setUserId(String.valueOf(bill));
		try {
			ws.getRuntimeService().signalEventReceived(key, (Long) null, vars);
		} finally {
			RequestContext.get().setUserId("1");
		}
		Long procInstId = query("select e.fid from t_wf_execution e join t_wf_procdef d on d.fid = e.fprocdefid where d.fkey = ? and e.fbusinesskey = ? and e.fparentid = 0",
				key, String.valueOf(bill));
		assertNotNull(runJobsUntil(() -> task(procInstId, "AT1")));
		return procInstId;
	}

	private static Long task(Long procInstId, String node) {
		return query("select fid from t_wf_task where fprocinstid = ? and ftaskdefid = ?", procInstId, node);
	}

	private static List<String> cycle(Long procInstId) {
		return tasks.calcultorCircle(procInstId).stream().map(HistoricActivityInstanceEntity::getActivityId).toList();
	}

	@Test
	void theApprovalPageHandsTheFlowToTheNextApproverAndTheCycleFollows() throws InterruptedException {
		long first = newUser();
		long second = newUser();
		Long procInstId = start(deploy("", first, second), first);
		assertEquals("1", RequestContext.get().getUserId(), "the jobs of the starter leave the caller as it was");
		assertEquals(List.of("Start", "UT1", "AT1"), cycle(procInstId));
		List<Map<String, Object>> next = tasks.getNextUserTaskNode(String.valueOf(first));
		assertEquals(second, ((DynamicObjectCollection) next.get(0).get("users")).get(0).getLong("id"), "the preview names the next approver");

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
		Long secondTask = runJobsUntil(() -> task(procInstId, "AT2"));
		assertEquals(second, query("select fuserid from t_wf_participant where ftaskid = ?", secondTask));
		assertEquals(List.of("Start", "UT1", "AT1", "AT2"), cycle(procInstId));

		tasks.complete(secondTask, second, new HashMap<>());
		assertNotNull(runJobsUntil(() -> query("select fid from t_wf_hiprocinst where fid = ? and fendtime is not null", procInstId)));
		assertEquals(List.of("Start", "UT1", "AT1", "AT2", "End"), cycle(procInstId));
	}

	@Test
	void monitoringPagesAndNavigationCountTheApproversTasks() throws InterruptedException {
		long approver = newUser();
		String key = deploy("", approver);
		Long one = start(key, approver);
		Long two = start(key, newUser());
		String filter = " and a.fprocdefid = ?";
		List<Object> params = List.of(query("select fprocdefid from t_wf_execution where fid = ?", one));
		assertEquals(2, ws.getRuntimeService().getTaskMonitoringData(10, 1, filter, params, null).size());
		Object firstPage = ws.getRuntimeService().getTaskMonitoringData(1, 1, filter, params, null).get(0).get("id");
		Object secondPage = ws.getRuntimeService().getTaskMonitoringData(1, 2, filter, params, null).get(0).get("id");
		assertEquals(List.of(task(one, "AT1"), task(two, "AT1")).stream().sorted().toList(),
				List.of((Long) firstPage, (Long) secondPage).stream().sorted().toList());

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
		WFTaskException refused = assertThrows(WFTaskException.class, () -> tasks.withdrawTask(secondTask, second));
		assertTrue(refused.getMessage().contains("任务尚未处理"), refused.getMessage());

		tasks.withdrawAbandonTask(firstTask, first);
		assertNotNull(runJobsUntil(() -> task(procInstId, "AT1")));
		assertNull(task(procInstId, "AT2"));
	}

	@Test
	void anExpiredTaskIsHandledByTheNodesExpiryOperation() throws InterruptedException {
		long approver = newUser();
		String expiry = "\"autoAudit\":{},\"expireModel\":{\"expirebtn\":true,\"expireType\":\"fixedValue\",\"expireTime\":\"1m\",\"timeControls\":"
				+ "[{\"controlType\":\"beforeDuration\",\"duration\":1,\"timeType\":\"minute\",\"operation\":{\"operationNumber\":\"autoAuditExpire\","
				+ "\"config\":\"{\\\"autoDecisionWhenMatch\\\":\\\"Consent\\\",\\\"autoOpinionWhenMatch\\\":\\\"超时同意\\\"}\"}}]},";
		Long procInstId = start(deploy(expiry, approver), approver);
		Long taskId = task(procInstId, "AT1");
		assertNotNull(query("select fid from t_wf_task where fid = ? and fduedate is not null", taskId));
		new AcquireTimerJobsTask().execute(RequestContext.get(), new HashMap<>());
		assertNotNull(runJobsUntil(() -> query("select fid from t_wf_hitaskinst where fid = ? and fendtime is not null", taskId)));
		assertNotNull(runJobsUntil(() -> query("select fid from t_wf_hiprocinst where fid = ? and fendtime is not null", procInstId)));
	}
}
