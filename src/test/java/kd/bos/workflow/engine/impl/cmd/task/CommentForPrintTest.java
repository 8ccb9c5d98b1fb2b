/*
 * Deploys approval flows of a submit task followed by audit nodes, starts them for new bills, and
 * completes tasks through the task service with decision variables. It then reads the print
 * comments per bill. One test compares an ended, a running and a withdrawn application of the same
 * model. Another rejects back to submit and resubmits, then compares the "all", "allConsent" and
 * "lastedConsent" types by activity, message and task id. The last stores a comment on a running
 * audit node without a decision. Each test waits for the next task through runJobsUntil before
 * acting on it.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import static kd.bos.host.TestFlows.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.host.Launcher;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * The approval comments of a bill for print: those of an ended and of a running application come
 * back with their approvers; a withdrawn application's are left out. By type, all the comments,
 * all the consents, or each passed node's latest consent.
 */
class CommentForPrintTest {

	private static final String BILL = "tst_auditbill";

	/** The approve decision of an audit node. */
	private static final String CONSENT = ",\"decisionOptions\":[{\"number\":\"Consent\",\"name\":\"同意\",\"auditType\":\"approve\",\"defaultDecision\":true}]";

	/**
	 * Set in boot() after Launcher.boot().
	 */
	private static TaskService taskService;

	@BeforeAll
	static void boot() {
		Launcher.boot();
		taskService = ServiceFactory.getService(WorkflowService.class).getTaskService();
	}

	/**
	 * Returns the audit shape and its outgoing flow as one comma-joined text, e.g. audit("UT2", u,
	 * "UT3") gives node UT2 with flow fUT2 to UT3.
	 */
	private static String audit(String id, long approver, String next) {
		return shape(id, "AuditTask", "\"name\":\"审批" + id + "\"," + participant(approver) + CONSENT, "f" + id) + ","
				+ shape("f" + id, "SequenceFlow", "", next);
	}

	/** Starts the flow for a new bill and approves its first audit node as the first approver; the bill and its instance. */
	private static Object[] startAndApproveFirst(String key, long first) throws InterruptedException {
		String billId = newBill();
		signal(key, BILL, billId, RequestContext.get().getUserId());
		Long procInstId = query("select fid from t_wf_execution where fbusinesskey = ? and fparentid = 0", billId);
		approve(procInstId, "UT2", first);
		// Waiting for UT3 ensures the first approval has been processed before the caller goes on.
		assertNotNull(runJobsUntil(() -> query("select fid from t_wf_task where fprocinstid = ? and ftaskdefid = 'UT3'", procInstId)));
		// Index 0 holds the bill id (String) and index 1 the instance id (Long); callers cast
		// them.
		return new Object[] { billId, procInstId };
	}

	private static void approve(Long procInstId, String node, long approver) throws InterruptedException {
		Long taskId = runJobsUntil(() -> query("select fid from t_wf_task where fprocinstid = ? and ftaskdefid = ?", procInstId, node));
		assertNotNull(taskId);
		// The message is "同意" followed by the node id, e.g. "同意UT2", which the assertions compare
		// against.
		taskService.complete(taskId, approver, new HashMap<>(Map.of("auditNumber", "Consent", "auditType", "approve", "auditMessage", "同意" + node)));
	}

	@Test
	void commentsOfEndedAndRunningApplicationsComeBackAndAWithdrawnOneIsLeftOut() throws InterruptedException {
		long first = newUser();
		long second = newUser();
		String key = "cfp" + System.nanoTime();
		deploy(key, "审批流", BILL, "", shape("Start", "StartSignalEvent", "\"name\":\"开始\"", "f1"), shape("f1", "SequenceFlow", "", "UT1"),
				shape("UT1", "UserTask", "\"name\":\"提交\"," + participant(1L), "fUT1"), shape("fUT1", "SequenceFlow", "", "UT2"),
				audit("UT2", first, "UT3"), audit("UT3", second, "End"), shape("End", "EndNoneEvent", ""));

		// Three applications of one model: one approved to the end, one left waiting at UT3, and
		// one withdrawn after its first approval.
		Object[] ended = startAndApproveFirst(key, first);
		approve((Long) ended[1], "UT3", second);
		assertNotNull(runJobsUntil(() -> query("select fid from t_wf_hiprocinst where fid = ? and fendtime is not null", (Long) ended[1])));
		Object[] running = startAndApproveFirst(key, first);
		Object[] withdrawn = startAndApproveFirst(key, first);
		taskService.withdrawProcess(String.valueOf(withdrawn[1]), "撤销");

		List<Map<String, String>> endedComments = taskService.getCommentForPrint((String) ended[0]);
		assertEquals(List.of("UT2", "UT3"), endedComments.stream().map(c -> c.get("activityId")).toList());
		// Each approver is expected in the "用户" form followed by the user id.
		assertEquals(List.of("用户" + first, "用户" + second), endedComments.stream().map(c -> c.get("userNameFormatter")).toList());
		List<Map<String, String>> runningComments = taskService.getCommentForPrint((String) running[0]);
		// The running application has only UT2's approval so far.
		assertEquals(1, runningComments.size());
		assertEquals("同意UT2", runningComments.get(0).get("message"));
		assertEquals("用户" + first, runningComments.get(0).get("userNameFormatter"));
		// The comment is stored, yet the print list for the withdrawn bill must be empty.
		assertNotNull(query("select fid from t_wf_hicomment where fbusinesskey = ?", withdrawn[0]), "the withdrawn application has its comment");
		assertEquals(List.of(), taskService.getCommentForPrint((String) withdrawn[0]));
	}

	@Test
	void commentsByTypeOfAnApprovedRejectedAndResubmittedBillAreAllTheConsentsAndTheLatestConsent() throws InterruptedException {
		long first = newUser();
		long second = newUser();
		String key = "cfpt" + System.nanoTime();
		// Each audit node can approve or reject back to UT1.
		String decisions = ",\"dynamicReject\":true,\"decisionOptions\":[{\"number\":\"Consent\",\"name\":\"同意\",\"auditType\":\"approve\",\"defaultDecision\":true},"
				+ "{\"number\":\"Reject\",\"name\":\"驳回\",\"auditType\":\"reject\",\"rejectOptions\":[{\"itemId\":\"UT1\"}]}]";
		deploy(key, "审批流", BILL, "", shape("Start", "StartSignalEvent", "\"name\":\"开始\"", "f1"), shape("f1", "SequenceFlow", "", "UT1"),
				shape("UT1", "UserTask", "\"name\":\"提交\"," + participant(1L), "fUT1"), shape("fUT1", "SequenceFlow", "", "UT2"),
				shape("UT2", "AuditTask", "\"name\":\"审批UT2\"," + participant(first) + decisions, "fUT2"), shape("fUT2", "SequenceFlow", "", "UT3"),
				shape("UT3", "AuditTask", "\"name\":\"审批UT3\"," + participant(second) + decisions, "fUT3"), shape("fUT3", "SequenceFlow", "", "End"),
				shape("End", "EndNoneEvent", ""));
		Object[] bill = startAndApproveFirst(key, first);
		Long procInstId = (Long) bill[1];
		// startAndApproveFirst already waited for UT3, so no job run is needed here.
		Long ut3 = query("select fid from t_wf_task where fprocinstid = ? and ftaskdefid = 'UT3'", procInstId);
		taskService.complete(ut3, second, new HashMap<>(Map.of("auditNumber", "Reject", "auditType", "reject", "auditMessage", "驳回UT3")));
		Long ut1 = runJobsUntil(() -> query("select fid from t_wf_task where fprocinstid = ? and ftaskdefid = 'UT1'", procInstId));
		// Resubmits the bill from UT1 as user 1 with the submit decision.
		taskService.complete(ut1, 1L, new HashMap<>(Map.of("auditNumber", "submit")));
		approve(procInstId, "UT2", first);
		assertNotNull(runJobsUntil(() -> query("select fid from t_wf_task where fprocinstid = ? and ftaskdefid = 'UT3'", procInstId)));

		String billId = (String) bill[0];
		// The result is copied before indexing: UT2's consent, UT3's rejection, then UT2's second
		// consent.
		List<Map<String, String>> all = List.copyOf(taskService.getCommentForPrintByType("all", billId));
		assertEquals(List.of("UT2", "UT3", "UT2"), all.stream().map(c -> c.get("activityId")).toList());
		assertEquals(List.of("同意UT2", "驳回UT3", "同意UT2"), all.stream().map(c -> c.get("message")).toList());
		List<Map<String, String>> allConsent = List.copyOf(taskService.getCommentForPrintByType("allConsent", billId));
		// allConsent keeps the first and third entries and drops the rejection.
		assertEquals(List.of(all.get(0).get("taskId"), all.get(2).get("taskId")), allConsent.stream().map(c -> c.get("taskId")).toList());
		List<Map<String, String>> lastedConsent = List.copyOf(taskService.getCommentForPrintByType("lastedConsent", billId));
		// lastedConsent keeps only UT2's second consent, since UT3's only comment is a rejection.
		assertEquals(List.of(all.get(2).get("taskId")), lastedConsent.stream().map(c -> c.get("taskId")).toList());
	}

	@Test
	void aCommentWithoutADecisionOnARunningAuditNodeIsKept() throws InterruptedException {
		long first = newUser();
		long second = newUser();
		String key = "cfpc" + System.nanoTime();
		deploy(key, "审批流", BILL, "", shape("Start", "StartSignalEvent", "\"name\":\"开始\"", "f1"), shape("f1", "SequenceFlow", "", "UT1"),
				shape("UT1", "UserTask", "\"name\":\"提交\"," + participant(1L), "fUT1"), shape("fUT1", "SequenceFlow", "", "UT2"),
				audit("UT2", first, "UT3"), audit("UT3", second, "End"), shape("End", "EndNoneEvent", ""));
		Object[] bill = startAndApproveFirst(key, first);
		Long ut3 = query("select fid from t_wf_task where fprocinstid = ? and ftaskdefid = 'UT3'", (Long) bill[1]);

		// A comment with no decision is added to the open UT3 task.
		taskService.addComment(ut3, second, null, "请补充附件", null);
		assertNotNull(query("select fid from t_wf_hicomment where ftaskid = ?", ut3), "the comment is stored");
	}
}
