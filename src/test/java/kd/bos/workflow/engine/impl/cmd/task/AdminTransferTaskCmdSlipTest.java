package kd.bos.workflow.engine.impl.cmd.task;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Launcher;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.impl.asyncexecutor.schedule.AcquireAsyncJobsDueTask;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/** The admin transfer writes the new participant link under the task's process instance. */
class AdminTransferTaskCmdSlipTest {

	private static long newUser() {
		long id = System.nanoTime() % 1_000_000_000L + 6_000_000_000L;
		DB.update(DBRoute.basedata, "insert into t_sec_user (fid, fnumber, fusername, fenable) values (?, ?, ?, '1')",
				new Object[] { id, "u" + id, "u" + id });
		DB.update(DBRoute.basedata, "insert into t_sec_user_l (fpkid, fid, flocaleid, ftruename) values (?, ?, 'zh_CN', ?)",
				new Object[] { "u" + id, id, "用户" + id });
		return id;
	}

	private static Long query(String sql, Object... params) {
		return DB.query(DBRoute.workflow, sql, params, rs -> rs.next() ? rs.getLong(1) : null);
	}

	private static String shape(String id, String stencil, String props, String next) {
		return "{\"resourceId\":\"" + id + "\",\"stencil\":{\"id\":\"" + stencil + "\"},\"properties\":{" + props + "},"
				+ (next == null ? "\"outgoing\":[]}" : id.startsWith("f") ? "\"target\":{\"resourceId\":\"" + next + "\"}}"
						: "\"outgoing\":[{\"resourceId\":\"" + next + "\"}]}");
	}

	@Test
	void newParticipantLinkCarriesTheProcessInstanceId() throws InterruptedException {
		Launcher.boot();
		WorkflowService ws = ServiceFactory.getService(WorkflowService.class);
		ProcessEngineConfigurationImpl cfg = (ProcessEngineConfigurationImpl) ProcessEngines.getDefaultProcessEngine()
				.getProcessEngineConfiguration();
		long approver = newUser();
		long other = newUser();
		String key = "atr" + System.nanoTime();
		String part = "\"participant\":{\"participant\":[{\"type\":\"person\",\"value\":\"" + approver + "\"}]}";
		String json = "{\"resourceId\":\"canvas\",\"stencil\":{\"id\":\"BPMNDiagram\"},\"properties\":{\"process_id\":\"" + key
				+ "\",\"number\":\"" + key + "\",\"name\":\"审批流\",\"processType\":\"AuditFlow\",\"entraBill\":\"tst_auditbill\","
				+ "\"bosVersion\":\"2.1.0\"},\"childShapes\":["
				+ shape("Start", "StartSignalEvent", "\"name\":\"开始\"", "f1") + "," + shape("f1", "SequenceFlow", "", "UT1") + ","
				+ shape("UT1", "UserTask", "\"name\":\"提交\"," + part, "f2") + "," + shape("f2", "SequenceFlow", "", "UT2") + ","
				+ shape("UT2", "UserTask", "\"name\":\"审批\"," + part, "f3") + "," + shape("f3", "SequenceFlow", "", "End") + ","
				+ shape("End", "EndNoneEvent", "", null) + "]}";
		ModelEntity model = cfg.getCommandExecutor().execute(ctx -> ctx.getModelEntityManager().create());
		model.setKey(key);
		model.setName("审批流");
		model.setEntraBill("tst_auditbill");
		model.setType("AuditFlow");
		Map<String, Object> resources = new HashMap<>();
		resources.put("graph_json", json);
		ws.getRepositoryService().saveModel(model, resources);
		ws.getRepositoryService().createDeployment().name("test").addString(key + ".bpmn20.json", model.getId(),
				ws.getRepositoryService().getResourceById(model.getBPMNXMLID())).deploy();

		String billId = String.valueOf(System.nanoTime());
		DB.update(DBRoute.basedata, "insert into t_tst_auditbill (fid, fbillno, fbillstatus) values (?, ?, 'B')",
				new Object[] { Long.valueOf(billId), "NO-" + billId });
		Map<String, Object> vars = new HashMap<>();
		vars.put("_businessKey_", billId);
		vars.put("_entityNumber_", "tst_auditbill");
		vars.put("_initiator_", RequestContext.get().getUserId());
		ws.getRuntimeService().signalEventReceived(key, (Long) null, vars);
		Long procInstId = query("select fid from t_wf_execution where fbusinesskey = ? and fparentid = 0", billId);
		Long taskId = null;
		for (int i = 0; i < 100 && taskId == null; i++) {
			new AcquireAsyncJobsDueTask().execute(RequestContext.get(), new HashMap<>());
			Thread.sleep(50);
			taskId = query("select fid from t_wf_task where fprocinstid = ? and ftaskdefid = 'UT2'", procInstId);
		}
		assertNotNull(taskId);

		Map<String, String> result = cfg.getCommandExecutor().execute(
				new AdminTransferTaskCmd(String.valueOf(taskId), String.valueOf(other), new LocaleString("请处理"), Boolean.FALSE));
		assertTrue(result.get("details").isEmpty(), result.toString());
		assertEquals(procInstId, query("select fprocinstid from t_wf_participant where ftaskid = ? and fuserid = ? and ftype = 'participant'",
				taskId, other));
	}
}
