package kd.bos.workflow.engine.impl.asyncexecutor;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Launcher;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.impl.asyncexecutor.schedule.AcquireAsyncJobsDueTask;
import kd.bos.workflow.engine.impl.asyncexecutor.schedule.AcquireTimerJobsTask;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/** A timer on an approval node: once due, the scheduled task moves its job to the executable jobs and it runs. */
class AcquireTimerJobsTaskTest {

	private static WorkflowService ws;
	private static ProcessEngineConfigurationImpl cfg;

	@BeforeAll
	static void boot() {
		Launcher.boot();
		ws = ServiceFactory.getService(WorkflowService.class);
		cfg = (ProcessEngineConfigurationImpl) ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration();
	}

	private static String shape(String id, String stencil, String props, String next) {
		return "{\"resourceId\":\"" + id + "\",\"stencil\":{\"id\":\"" + stencil + "\"},\"properties\":{" + props + "},"
				+ (next == null ? "\"outgoing\":[]}" : "\"outgoing\":[{\"resourceId\":\"" + next + "\"}]}");
	}

	private static String flow(String id, String target) {
		return "{\"resourceId\":\"" + id + "\",\"stencil\":{\"id\":\"SequenceFlow\"},\"properties\":{},\"target\":{\"resourceId\":\""
				+ target + "\"}}";
	}

	private static Long query(String sql, Object... params) {
		return DB.query(DBRoute.workflow, sql, params, rs -> rs.next() ? rs.getLong(1) : null);
	}

	private static Long runJobsUntil(String sql, Object param, boolean gone) throws InterruptedException {
		for (int i = 0; i < 100 && (query(sql, param) == null) != gone; i++) {
			new AcquireAsyncJobsDueTask().execute(RequestContext.get(), new HashMap<>());
			Thread.sleep(50);
		}
		return query(sql, param);
	}

	@Test
	void dueTimerJobIsMovedToExecutableAndRun() throws InterruptedException {
		String key = "tm" + System.nanoTime();
		long approver = System.nanoTime() % 1_000_000_000L + 6_000_000_000L;
		DB.update(DBRoute.basedata, "insert into t_sec_user (fid, fnumber, fusername, fenable) values (?, ?, ?, '1')",
				new Object[] { approver, "u" + approver, "u" + approver });
		String user = "\"participant\":{\"participant\":[{\"type\":\"person\",\"value\":\"" + approver + "\"}]}";
		String json = "{\"resourceId\":\"canvas\",\"stencil\":{\"id\":\"BPMNDiagram\"},\"properties\":{\"process_id\":\"" + key
				+ "\",\"number\":\"" + key + "\",\"name\":\"定时\",\"processType\":\"AuditFlow\",\"entraBill\":\"tst_auditbill\",\"bosVersion\":\"2.1.0\"},"
				+ "\"childShapes\":[" + String.join(",", shape("Start", "StartSignalEvent", "\"name\":\"开始\"", "f1"), flow("f1", "UT1"),
						shape("UT1", "UserTask", "\"name\":\"提交\"," + user, "f2"), flow("f2", "UT2"),
						shape("UT2", "UserTask", "\"name\":\"审批\"," + user, "f3"), flow("f3", "End"),
						shape("BT", "BoundaryTimerEvent", "\"attachedToRefId\":\"UT2\",\"cancelActivity\":true,\"timeDuration\":\"PT0S\"", "f4"),
						flow("f4", "End"), shape("End", "EndNoneEvent", "", null)) + "]}";
		ModelEntity model = cfg.getCommandExecutor().execute(ctx -> ctx.getModelEntityManager().create());
		model.setKey(key);
		model.setName("定时");
		model.setEntraBill("tst_auditbill");
		model.setType("AuditFlow");
		ws.getRepositoryService().saveModel(model, new HashMap<>(Map.of("graph_json", json)));
		ws.getRepositoryService().createDeployment().name("test").addString(key + ".bpmn20.json", model.getId(),
				ws.getRepositoryService().getResourceById(model.getBPMNXMLID())).deploy();
		String billId = String.valueOf(System.nanoTime());
		DB.update(DBRoute.basedata, "insert into t_tst_auditbill (fid, fbillno, fbillstatus) values (?, ?, 'B')",
				new Object[] { Long.valueOf(billId), "NO-" + billId });
		ws.getRuntimeService().signalEventReceived(key, (Long) null, new HashMap<>(Map.of("_businessKey_", billId,
				"_entityNumber_", "tst_auditbill", "_initiator_", RequestContext.get().getUserId())));
		Long procInstId = query("select fid from t_wf_execution where fbusinesskey = ? and fparentid = 0", billId);

		assertNotNull(runJobsUntil("select fid from t_wf_task where fprocinstid = ? and ftaskdefid = 'UT2'", procInstId, false),
				"the approval task is created");
		Long timerJob = query("select fid from t_wf_timerjob where fprocessinstanceid = ?", procInstId);
		assertNotNull(timerJob, "the approval node's timer is waiting");

		new AcquireTimerJobsTask().execute(RequestContext.get(), new HashMap<>());
		assertNull(query("select fid from t_wf_timerjob where fid = ?", timerJob), "the due timer job left the timer jobs");
		assertNull(runJobsUntil("select fid from t_wf_execution where fprocinstid = ?", procInstId, true),
				"the timer fired and the instance went on to its end");
		assertNull(query("select fid from t_wf_task where fprocinstid = ?", procInstId), "the approval was cancelled");
	}
}
