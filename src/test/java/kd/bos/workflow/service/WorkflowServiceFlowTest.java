/*
 * Builds audit flows as models with TestFlows, deploys or publishes them, starts them for new
 * bills, drives them through the WorkflowService, and checks the outcome in the workflow tables.
 * saveModel assembles start, submit UT1, the approval nodes and end, and approval produces each
 * approval node with its outgoing flow. start signals the key for a bill and finds the root
 * execution, and waitForTask polls for a node's task through runJobsUntil. Calls made on the
 * approver's behalf switch the request context's user and restore user 1 in a finally block, so
 * later tests run as that user again.
 */
package kd.bos.workflow.service;

import static kd.bos.host.TestFlows.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.model.PublishModelCmd;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.exception.WFException;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * A bill's audit flow through the workflow service: save, publish (refused without licence),
 * deploy, start, approve, withdraw, transfer, circulate, coordinate, and the scheduled job pick-up
 * that moves it (a job that fails for good goes to the dead letters).
 */
class WorkflowServiceFlowTest {

	/** Approve and reject decisions of an audit node; reject goes back to the submit node UT1. */
	private static final String REJECT_TO_UT1 = ",\"dynamicReject\":true,\"decisionOptions\":["
			+ "{\"number\":\"Consent\",\"name\":\"同意\",\"auditType\":\"approve\",\"defaultDecision\":true},"
			+ "{\"number\":\"Reject\",\"name\":\"驳回\",\"auditType\":\"reject\",\"rejectOptions\":[{\"itemId\":\"UT1\"}]}]";

	/** A bill entity of the tests (src/test/resources/metadata). */
	private static final String BILL = "tst_auditbill";

	private static WorkflowService ws;
	private static ProcessEngineConfigurationImpl cfg;

	@BeforeAll
	static void boot() {
		Launcher.boot();
		ws = ServiceFactory.getService(WorkflowService.class);
		cfg = (ProcessEngineConfigurationImpl) ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration();
	}

	/** Saves an audit flow start - submit - approve(approver) - end for the test bill and returns the model. */
	private static ModelEntity saveModel(String key, long approver) {
		// The single approval node is a plain UserTask leading to End, and the approver is passed
		// as the submitter too, so UT1 has the same participant.
		return saveModel(key, approver, approval("UT2", "UserTask", approver, "", "End"));
	}

	/** An approval node for the user with extra properties, and its flow to the next node. */
	private static String approval(String id, String stencil, long approver, String props, String next) {
		// Each node's flow id is its own id with an f prefix. A trailing comma is added so
		// approval strings can be concatenated and followed directly by the End shape.
		return shape(id, stencil, "\"name\":\"审批\"," + participant(approver) + props, "f" + id) + ","
				+ shape("f" + id, "SequenceFlow", "", next) + ",";
	}

	/** The flow start - submit - the given approval nodes (the first is UT2) - end. */
	private static ModelEntity saveModel(String key, long submitter, String approvals) {
		// The approvals string is joined straight onto the End shape, so it must end with a comma,
		// as approval's output does.
		return save(model(key, "审批流", BILL), graph(key, "审批流", BILL, "", shape("Start", "StartSignalEvent", "\"name\":\"开始\"", "f1"),
				shape("f1", "SequenceFlow", "", "UT1"), shape("UT1", "UserTask", "\"name\":\"提交\"," + participant(submitter), "f2"),
				shape("f2", "SequenceFlow", "", "UT2"), approvals + shape("End", "EndNoneEvent", "")));
	}

	/** Signals the process key for the bill as the addressing job does; returns the new instance id. */
	private static Long start(String key, String billId) {
		signal(key, BILL, billId, RequestContext.get().getUserId());
		return query("select fid from t_wf_execution where fbusinesskey = ? and fparentid = 0", billId);
	}

	private static Long waitForTask(Long procInstId, String taskDefKey) throws InterruptedException {
		return runJobsUntil(() -> query("select fid from t_wf_task where fprocinstid = ? and ftaskdefid = ?", procInstId, taskDefKey));
	}

	@Test
	void publishIsRefusedWithoutLicence() {
		ModelEntity model = saveModel("pub" + System.nanoTime(), newUser());
		assertNotNull(ws.getRepositoryService().getModel(model.getId()));
		// Publishing runs PublishModelCmd through the engine's command executor. Without a licence
		// it throws WFException, and no definition row with the model key is written.
		assertThrows(WFException.class, () -> cfg.getCommandExecutor().execute(new PublishModelCmd(new Long[] { model.getId() })));
		assertEquals(0L, query("select count(*) from t_wf_procdef where fkey = ?", model.getKey()));
	}

	@Test
	void startApproveAndEnd() throws InterruptedException {
		long approver = newUser();
		String key = "flow" + System.nanoTime();
		deploy(saveModel(key, approver));
		String billId = newBill();
		Long procInstId = start(key, billId);
		assertNotNull(procInstId);
		Long taskId = waitForTask(procInstId, "UT2");
		assertNotNull(taskId, "approval task created by the job executor");
		assertEquals(approver, query("select fuserid from t_wf_participant where ftaskid = ? and ftype = 'participant'", taskId));

		ws.getTaskService().complete(taskId, approver, new HashMap<>());
		// The lambda maps a missing execution row to TRUE and an existing one to null, turning the
		// instance's disappearance into the non-null value runJobsUntil waits for.
		assertNotNull(runJobsUntil(() -> query("select fid from t_wf_execution where fprocinstid = ?", procInstId) == null ? Boolean.TRUE : null),
				"instance reaches the end event");
		// After the end, the task and the instance are only found in the history tables, each with
		// an end time.
		assertNotNull(query("select fid from t_wf_hitaskinst where fid = ? and fendtime is not null", taskId));
		assertNotNull(query("select fid from t_wf_hiprocinst where fid = ? and fendtime is not null", procInstId));
	}

	@Test
	void rejectOnAnAuditTaskGoesBackToTheRejectNode() throws InterruptedException {
		long approver = newUser();
		String key = "rj" + System.nanoTime();
		deploy(saveModel(key, approver, approval("UT2", "AuditTask", approver, REJECT_TO_UT1, "End")));
		Long procInstId = start(key, newBill());
		Long taskId = waitForTask(procInstId, "UT2");
		assertNotNull(taskId);
		Map<String, Object> vars = new HashMap<>();
		// auditNumber and auditType pick the Reject option of REJECT_TO_UT1, whose reject target
		// is UT1. The instance goes there and gets no end time in history.
		vars.put("auditNumber", "Reject");
		vars.put("auditType", "reject");
		ws.getTaskService().complete(taskId, approver, vars);
		assertNotNull(waitForTask(procInstId, "UT1"), "the rejected bill goes back to the submit node");
		assertNull(query("select fid from t_wf_hiprocinst where fid = ? and fendtime is not null", procInstId));
	}

	@Test
	void resubmitAfterARejectGoesStraightBackToTheRejectingNode() throws InterruptedException {
		long first = newUser();
		long second = newUser();
		String key = "rb" + System.nanoTime();
		// UT2 rejects to UT1 and leads to UT3. UT3, with allowRejectAndGoBack, also rejects to UT1
		// but leads to End. UT1 and UT2 both have the first user as participant.
		deploy(saveModel(key, first, approval("UT2", "AuditTask", first, REJECT_TO_UT1, "UT3")
				+ approval("UT3", "AuditTask", second, REJECT_TO_UT1 + ",\"allowRejectAndGoBack\":true", "End")));
		Long procInstId = start(key, newBill());
		ws.getTaskService().complete(waitForTask(procInstId, "UT2"), first, new HashMap<>(Map.of("auditNumber", "Consent", "auditType", "approve")));
		ws.getTaskService().complete(waitForTask(procInstId, "UT3"), second, new HashMap<>(Map.of("auditNumber", "Reject", "auditType", "reject")));
		Long resubmit = waitForTask(procInstId, "UT1");
		assertNotNull(resubmit, "the rejected bill is back at the submit node");
		ws.getTaskService().complete(resubmit, 1L, new HashMap<>(Map.of("auditNumber", "submit")));
		assertNotNull(waitForTask(procInstId, "UT3"), "the resubmitted bill goes back to the node that rejected it");
		// Exactly one UT2 history task shows that the resubmission skipped UT2 on its way back to
		// UT3.
		assertEquals(1L, query("select count(*) from t_wf_hitaskinst where fprocinstid = ? and ftaskdefkey = 'UT2'", procInstId));
	}

	@Test
	void transferMovesTheTaskToAnotherUser() throws InterruptedException {
		long approver = newUser();
		long other = newUser();
		String key = "tr" + System.nanoTime();
		deploy(saveModel(key, approver));
		Long procInstId = start(key, newBill());
		Long taskId = waitForTask(procInstId, "UT2");
		assertNotNull(taskId);
		// The transfer is made as the approver by switching the context user; the finally block
		// restores user 1 even if the call throws.
		RequestContext.get().setUserId(String.valueOf(approver));
		try {
			ws.taskTransferNew(taskId, other, "请处理", Boolean.FALSE);
		} finally {
			RequestContext.get().setUserId("1");
		}
		// All participant rows are read, so a row left over for the approver would fail the
		// single-element comparison.
		List<Long> users = DB.query(DBRoute.workflow, "select fuserid from t_wf_participant where ftaskid = ? and ftype = 'participant'",
				new Object[] { taskId }, rs -> { List<Long> l = new java.util.ArrayList<>(); while (rs.next()) l.add(rs.getLong(1)); return l; });
		assertEquals(List.of(other), users);
	}

	@Test
	void submitterWithdrawsTheApprovalBackToTheSubmitNode() throws InterruptedException {
		String key = "wd" + System.nanoTime();
		deploy(saveModel(key, newUser()));
		Long procInstId = start(key, newBill());
		Long approvalTask = waitForTask(procInstId, "UT2");
		assertNotNull(approvalTask);
		// The submit task is already finished, so it is looked up in the history table.
		// Withdrawing it as user 1 deletes the live approval task, and after jobs run an execution
		// sits on UT1 again.
		Long submitTask = query("select fid from t_wf_hitaskinst where fprocinstid = ? and ftaskdefkey = 'UT1'", procInstId);
		ws.getTaskService().withdrawTask(submitTask, 1L);
		assertNull(query("select fid from t_wf_task where fid = ?", approvalTask));
		assertNotNull(runJobsUntil(() -> query("select fid from t_wf_execution where fprocinstid = ? and factivityid = 'UT1'", procInstId)));
	}

	@Test
	void circulationGivesAnotherUserTheTask() throws InterruptedException {
		long approver = newUser();
		long reader = newUser();
		String key = "ci" + System.nanoTime();
		deploy(saveModel(key, approver));
		Long taskId = waitForTask(start(key, newBill()), "UT2");
		assertNotNull(ws.findTaskById(taskId));
		RequestContext.get().setUserId(String.valueOf(approver));
		try {
			assertEquals(Boolean.TRUE, ws.taskCirculate(taskId, List.of(reader), new LocaleString("请阅")).get("issuccess"));
		} finally {
			RequestContext.get().setUserId("1");
		}
		// The circulation handle log must name the approver as owner and the reader as assignee.
		assertEquals(approver, query("select fownerid from t_wf_taskhandlelog where ftaskid = ? and fassigneeid = ? and ftype = 'circulation'", taskId, reader));
	}

	@Test
	void jobThatCannotFindItsParticipantGoesToDeadLetters() throws InterruptedException {
		String key = "dl" + System.nanoTime();
		// The remainder of nanoTime by 1000 is added to one billion; for example, a nanoTime
		// ending in 437 gives 1_000_000_437.
		deploy(saveModel(key, 1_000_000_000L + System.nanoTime() % 1000L)); // no such user
		Long procInstId = start(key, newBill());
		// The dead-letter count is read inside a command through the dead-letter job manager,
		// filtered by instance id. The comparison yields TRUE once a job lands there, and no task
		// row for the instance exists.
		assertEquals(Boolean.TRUE, runJobsUntil(() -> cfg.getCommandExecutor().execute(cc -> cc.getDeadLetterJobEntityManager()
				.countByFilter("id", new QFilter[] { new QFilter("processInstanceId", "=", procInstId) }, false)) > 0));
		assertNull(query("select fid from t_wf_task where fprocinstid = ?", procInstId));
	}

	@Test
	void coordinationRequestAndWithdraw() throws InterruptedException {
		long approver = newUser();
		long helper = newUser();
		String key = "co" + System.nanoTime();
		deploy(saveModel(key, approver));
		Long taskId = waitForTask(start(key, newBill()), "UT2");
		String coordinator = "select fid from t_wf_participant where ftaskid = ? and fuserid = ? and ftype = 'coordinate'";
		RequestContext.get().setUserId(String.valueOf(approver));
		try {
			// The trailing true flag shows up as fispublic '1' on the coordinate participant row,
			// which the CASE query turns into 1.
			ws.taskCoordinate(taskId, new ArrayList<>(List.of(helper)), new LocaleString("请协办"), true);
			assertNotNull(query(coordinator, taskId, helper));
			assertEquals(Long.valueOf(1), query("select case when fispublic = '1' then 1 else 0 end from t_wf_participant"
					+ " where ftaskid = ? and fuserid = ? and ftype = 'coordinate'", taskId, helper));
			// Withdrawing the request for the same helper removes that coordinate row.
			ws.taskCoordinateRequestWithdraw(taskId, new ArrayList<>(List.of(helper)));
			assertNull(query(coordinator, taskId, helper));
		} finally {
			RequestContext.get().setUserId("1");
		}
	}
}
