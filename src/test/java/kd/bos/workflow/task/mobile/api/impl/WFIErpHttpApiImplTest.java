package kd.bos.workflow.task.mobile.api.impl;

import static org.junit.jupiter.api.Assertions.*;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Launcher;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.impl.asyncexecutor.schedule.AcquireAsyncJobsDueTask;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.task.mobile.api.model.ApproveResult;
import kd.bos.workflow.task.mobile.api.model.FilterObject;
import kd.bos.workflow.task.mobile.api.model.GetCountParam;
import kd.bos.workflow.task.mobile.api.model.GetListParam;
import kd.bos.workflow.task.mobile.api.model.WfCountObject;

/** The mobile process assistant on a live audit flow: counts, lists, the bill filter, quick approval. */
public class WFIErpHttpApiImplTest {

	private static final String BILL = "tst_auditbill";
	private static final String DECISIONS = ",\"decisionOptions\":[{\"number\":\"Consent\",\"name\":\"同意\","
			+ "\"auditType\":\"approve\",\"defaultDecision\":true}]";
	private static WorkflowService ws;
	private static ProcessEngineConfigurationImpl cfg;
	private final WFIErpHttpApiImpl api = new WFIErpHttpApiImpl();

	@BeforeAll
	public static void boot() {
		Launcher.boot();
		ws = ServiceFactory.getService(WorkflowService.class);
		cfg = (ProcessEngineConfigurationImpl) ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration();
	}

	@AfterEach
	void backToAdmin() {
		RequestContext.get().setUserId("1");
	}

	public static long newUser() {
		long id = System.nanoTime() % 1_000_000_000L + 6_000_000_000L;
		DB.update(DBRoute.basedata, "insert into t_sec_user (fid, fnumber, fusername, fenable) values (?, ?, ?, '1')",
				new Object[] { id, "u" + id, "u" + id });
		return id;
	}

	private static String shape(String id, String stencil, String props, String next) {
		return "{\"resourceId\":\"" + id + "\",\"stencil\":{\"id\":\"" + stencil + "\"},\"properties\":{" + props + "},"
				+ (next == null ? "\"outgoing\":[]}" : id.startsWith("f") ? "\"target\":{\"resourceId\":\"" + next + "\"}}"
						: "\"outgoing\":[{\"resourceId\":\"" + next + "\"}]}");
	}

	private static String participant(long user) {
		return "\"participant\":{\"participant\":[{\"type\":\"person\",\"value\":\"" + user + "\"}]}";
	}

	/** Deploys start - submit(submitter) - approve(approver) - end for the test bill; returns the key. */
	public static String deploy(long submitter, long approver) {
		String key = "mob" + System.nanoTime();
		String json = "{\"resourceId\":\"canvas\",\"stencil\":{\"id\":\"BPMNDiagram\"},\"properties\":{\"process_id\":\"" + key
				+ "\",\"number\":\"" + key + "\",\"name\":\"审批流\",\"processType\":\"AuditFlow\",\"entraBill\":\"" + BILL + "\","
				+ "\"bosVersion\":\"2.1.0\"},\"childShapes\":["
				+ shape("Start", "StartSignalEvent", "\"name\":\"开始\"", "f1") + "," + shape("f1", "SequenceFlow", "", "UT1") + ","
				+ shape("UT1", "UserTask", "\"name\":\"提交\"," + participant(submitter), "f2") + "," + shape("f2", "SequenceFlow", "", "UT2") + ","
				+ shape("UT2", "AuditTask", "\"name\":\"审批\"," + participant(approver) + DECISIONS, "fUT2") + "," + shape("fUT2", "SequenceFlow", "", "End") + ","
				+ shape("End", "EndNoneEvent", "", null) + "]}";
		ModelEntity model = cfg.getCommandExecutor().execute(ctx -> ctx.getModelEntityManager().create());
		model.setKey(key);
		model.setName("审批流");
		model.setEntraBill(BILL);
		model.setType("AuditFlow");
		Map<String, Object> resources = new HashMap<>();
		resources.put("graph_json", json);
		ws.getRepositoryService().saveModel(model, resources);
		ws.getRepositoryService().createDeployment().name("test").addString(key + ".bpmn20.json", model.getId(),
				ws.getRepositoryService().getResourceById(model.getBPMNXMLID())).deploy();
		return key;
	}

	/** Starts the flow for a new bill as the initiator; returns the approval task id once the job made it. */
	public static Long startToApproval(String key, long initiator) throws InterruptedException {
		String billId = String.valueOf(System.nanoTime());
		DB.update(DBRoute.basedata, "insert into t_tst_auditbill (fid, fbillno, fbillstatus) values (?, ?, 'B')",
				new Object[] { Long.valueOf(billId), "NO-" + billId });
		Map<String, Object> vars = new HashMap<>();
		vars.put("_businessKey_", billId);
		vars.put("_entityNumber_", BILL);
		vars.put("_initiator_", String.valueOf(initiator));
		RequestContext.get().setUserId(String.valueOf(initiator));
		try {
			ws.getRuntimeService().signalEventReceived(key, (Long) null, vars);
		} finally {
			RequestContext.get().setUserId("1");
		}
		Long procInstId = query("select fid from t_wf_execution where fbusinesskey = ? and fparentid = 0", billId);
		return runJobsUntil(() -> query("select fid from t_wf_task where fprocinstid = ? and ftaskdefid = 'UT2'", procInstId));
	}

	public static Long query(String sql, Object... params) {
		return DB.query(DBRoute.workflow, sql, params, rs -> rs.next() ? rs.getLong(1) : null);
	}

	static <T> T runJobsUntil(Supplier<T> condition) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			T value = condition.get();
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			new AcquireAsyncJobsDueTask().execute(RequestContext.get(), new HashMap<>());
			Thread.sleep(50);
		}
		return condition.get();
	}

	private static GetListParam page(int no, int size) {
		GetListParam p = new GetListParam();
		p.setPageNo(no);
		p.setPageSize(size);
		p.setFlag("wf");
		p.setVeid("v1");
		return p;
	}

	/** The first page of a "timecustom" search for the days from - to. */
	private static GetListParam days(LocalDate from, LocalDate to) {
		GetListParam p = page(1, 10);
		p.setSearchTime("timecustom");
		p.setBeginDate(from.toString());
		p.setEndDate(to.toString());
		return p;
	}

	@Test
	void countsListsAndQuickApprovalOfTheApprover() throws InterruptedException {
		long initiator = newUser();
		long approver = newUser();
		String key = deploy(initiator, approver);
		Long first = startToApproval(key, initiator);
		Long second = startToApproval(key, initiator);
		assertNotNull(first);
		assertNotNull(second);

		RequestContext.get().setUserId(String.valueOf(approver));
		WfCountObject counts = api.getCount(new GetCountParam());
		assertEquals(2, counts.getTodoCount());
		assertEquals(0, counts.getDoneCount());
		var todo = api.getList(page(1, 10)).getIlist();
		assertEquals(List.of(String.valueOf(second), String.valueOf(first)), todo.stream().map(i -> i.getId()).toList(), "the newest first");
		assertFalse(todo.get(0).getDate().isEmpty(), "the item shows when it came");
		assertEquals(String.valueOf(first), api.getList(page(2, 1)).getIlist().get(0).getId());

		List<FilterObject> filter = api.getFilter(Map.of("pageKey", "wf"));
		assertEquals(1, filter.size());
		assertEquals(List.of(BILL), filter.get(0).getFilterValue().stream().map(m -> m.get("key")).toList());

		ApproveResult result = api.quickApprove(Map.of("assignIds", String.valueOf(first)));
		assertEquals(Boolean.TRUE, result.getSuccess(), result.getMessage());
		assertEquals(1, result.getSuccessCount());
		assertNotNull(runJobsUntil(() -> query("select fid from t_wf_hitaskinst where fid = ? and fendtime is not null", first)));
		assertNotNull(query("select fid from t_wf_task where fid = ?", second));

		counts = api.getCount(new GetCountParam());
		assertEquals(1, counts.getTodoCount());
		assertEquals(1, counts.getDoneCount());
		var over = api.getOverList(page(1, 10)).getIlist();
		assertEquals(1, over.size());
		assertEquals(String.valueOf(first), over.get(0).getId());
		assertEquals("v1", over.get(0).getVeid());
		assertFalse(over.get(0).getBillId().isEmpty(), "the handled item names its bill");
		assertEquals(1, api.getOverList(days(LocalDate.now(), LocalDate.now())).getIlist().size());
		LocalDate tomorrow = LocalDate.now().plusDays(1);
		assertTrue(api.getOverList(days(tomorrow, tomorrow)).getIlist().isEmpty(), "a custom period leaves out what is outside it");
	}

	@Test
	void initiatorCountsHisRunningAndFinishedApplications() throws InterruptedException {
		long initiator = newUser();
		long approver = newUser();
		String key = deploy(initiator, approver);
		Long taskId = startToApproval(key, initiator);
		startToApproval(key, initiator);
		Long procInstId = query("select fprocinstid from t_wf_task where fid = ?", taskId);
		ws.getTaskService().complete(taskId, approver, new HashMap<>());
		assertNotNull(runJobsUntil(() -> query("select fid from t_wf_hiprocinst where fid = ? and fendtime is not null", procInstId)));

		RequestContext.get().setUserId(String.valueOf(initiator));
		WfCountObject counts = api.getCount(new GetCountParam());
		assertEquals(1, counts.getMyTodoCount());
		assertEquals(1, counts.getMyDoneCount());
	}

	@Test
	void initiatorListsHisRunningApplicationWithBillAndSubject() throws InterruptedException {
		long initiator = newUser();
		String key = deploy(initiator, newUser());
		Long procInstId = query("select fprocinstid from t_wf_task where fid = ?", startToApproval(key, initiator));

		RequestContext.get().setUserId(String.valueOf(initiator));
		var mine = api.getMyList(page(1, 10)).getIlist();
		assertEquals(1, mine.size());
		assertEquals(String.valueOf(procInstId), mine.get(0).getId());
		assertEquals(String.valueOf(query("select fbusinesskey from t_wf_execution where fid = ?", procInstId)), mine.get(0).getBillId());
		assertFalse(mine.get(0).getSubject().isEmpty(), "the item shows its subject");
		assertEquals("v1", mine.get(0).getVeid());
	}

	@Test
	void initiatorListsHisFinishedApplication() throws InterruptedException {
		long initiator = newUser();
		long approver = newUser();
		String key = deploy(initiator, approver);
		Long taskId = startToApproval(key, initiator);
		startToApproval(key, initiator);
		Long procInstId = query("select fprocinstid from t_wf_task where fid = ?", taskId);
		ws.getTaskService().complete(taskId, approver, new HashMap<>());
		assertNotNull(runJobsUntil(() -> query("select fid from t_wf_hiprocinst where fid = ? and fendtime is not null", procInstId)));

		RequestContext.get().setUserId(String.valueOf(initiator));
		var over = api.getMyOverList(page(1, 10)).getIlist();
		assertEquals(1, over.size(), "only the finished one of his two applications");
		assertEquals(String.valueOf(procInstId), over.get(0).getId());
		assertFalse(over.get(0).getBillId().isEmpty(), "the item names its bill");
		assertFalse(over.get(0).getDate().isEmpty(), "the item shows when it ended");
	}
}
