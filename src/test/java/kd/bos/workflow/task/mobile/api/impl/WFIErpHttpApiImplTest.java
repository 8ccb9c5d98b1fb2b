/*
 * Drives WFIErpHttpApiImpl against a booted host with real deployed flows. Each test deploys a
 * two-step bill flow for fresh users and starts instances as the initiator. It then switches the
 * RequestContext user id to read counts and lists as the approver or the initiator.
 * startToApproval waits on the job runner until the approval task row exists, so assertions never
 * run before the task is there. The request user is shared state, so backToAdmin resets it after
 * every test.
 */
package kd.bos.workflow.task.mobile.api.impl;

import static kd.bos.host.TestFlows.*;
import static org.junit.jupiter.api.Assertions.*;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.host.Launcher;
import kd.bos.host.TestFlows;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.task.mobile.api.model.ApproveResult;
import kd.bos.workflow.task.mobile.api.model.FilterObject;
import kd.bos.workflow.task.mobile.api.model.GetCountParam;
import kd.bos.workflow.task.mobile.api.model.GetListParam;
import kd.bos.workflow.task.mobile.api.model.WfCountObject;

/** The mobile process assistant on a live audit flow: counts, lists, the bill filter, quick approval. */
public class WFIErpHttpApiImplTest {

	/**
	 * Entity number used both to deploy and to signal the flow; the filter check expects exactly
	 * this key back as the only filter value.
	 */
	private static final String BILL = "tst_auditbill";
	/**
	 * JSON fragment appended to the audit node's properties, giving it one decision, "Consent", of
	 * approve type and marked default, which is what quickApprove has to apply.
	 */
	private static final String DECISIONS = ",\"decisionOptions\":[{\"number\":\"Consent\",\"name\":\"同意\","
			+ "\"auditType\":\"approve\",\"defaultDecision\":true}]";
	/**
	 * Looked up once after boot, because the service factory can only answer once the host is
	 * launched.
	 */
	private static WorkflowService ws;
	private final WFIErpHttpApiImpl api = new WFIErpHttpApiImpl();

	@BeforeAll
	public static void boot() {
		Launcher.boot();
		ws = ServiceFactory.getService(WorkflowService.class);
	}

	@AfterEach
	void backToAdmin() {
		// Restores the administrator id "1" so the next test and the static helpers start from the
		// same identity, even after a failed assertion left another user signed in.
		RequestContext.get().setUserId("1");
	}

	/** Deploys start - submit(submitter) - approve(approver) - end for the test bill; returns the key. */
	public static String deploy(long submitter, long approver) {
		// The nanoTime suffix gives each deployment its own key, so flows of earlier tests never
		// mix in. Each shape's last argument names its successor, chaining Start, f1, UT1, f2,
		// UT2, fUT2 and End.
		return TestFlows.deploy("mob" + System.nanoTime(), "审批流", BILL, "", shape("Start", "StartSignalEvent", "\"name\":\"开始\"", "f1"),
				shape("f1", "SequenceFlow", "", "UT1"), shape("UT1", "UserTask", "\"name\":\"提交\"," + participant(submitter), "f2"),
				shape("f2", "SequenceFlow", "", "UT2"), shape("UT2", "AuditTask", "\"name\":\"审批\"," + participant(approver) + DECISIONS, "fUT2"),
				shape("fUT2", "SequenceFlow", "", "End"), shape("End", "EndNoneEvent", ""));
	}

	/** Starts the flow for a new bill as the initiator; returns the approval task id once the job made it. */
	public static Long startToApproval(String key, long initiator) throws InterruptedException {
		// The new bill's id becomes the process business key, which the root-execution query below
		// looks up.
		String billId = newBill();
		// Signalling runs as the initiator so the instance records them as its starter; the
		// finally block restores the administrator even if signal throws.
		RequestContext.get().setUserId(String.valueOf(initiator));
		try {
			signal(key, BILL, billId, String.valueOf(initiator));
		} finally {
			RequestContext.get().setUserId("1");
		}
		// fparentid = 0 selects the root execution, i.e. the process instance, of this bill.
		Long procInstId = query("select fid from t_wf_execution where fbusinesskey = ? and fparentid = 0", billId);
		// The UT2 task is created by asynchronous jobs, so the lookup goes through runJobsUntil;
		// the returned id is that task's fid.
		return runJobsUntil(() -> query("select fid from t_wf_task where fprocinstid = ? and ftaskdefid = 'UT2'", procInstId));
	}

	private static GetListParam page(int no, int size) {
		GetListParam p = new GetListParam();
		p.setPageNo(no);
		p.setPageSize(size);
		// The veid "v1" set here is echoed by listed items, which the done-list and my-list tests
		// assert.
		p.setFlag("wf");
		p.setVeid("v1");
		return p;
	}

	/** The first page of a "timecustom" search for the days from - to. */
	private static GetListParam days(LocalDate from, LocalDate to) {
		GetListParam p = page(1, 10);
		// "timecustom" makes the search use the begin and end dates, passed as ISO dates such as
		// 2024-05-01 by LocalDate.toString.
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

		// Counts and lists are read for the signed-in user, so from here on the API sees the
		// approver.
		RequestContext.get().setUserId(String.valueOf(approver));
		WfCountObject counts = api.getCount(new GetCountParam());
		// Each of the two started instances put one UT2 task in the approver's to-do, and nothing
		// has been handled yet.
		assertEquals(2, counts.getTodoCount());
		assertEquals(0, counts.getDoneCount());
		var todo = api.getList(page(1, 10)).getIlist();
		assertEquals(List.of(String.valueOf(second), String.valueOf(first)), todo.stream().map(i -> i.getId()).toList(), "the newest first");
		assertFalse(todo.get(0).getDate().isEmpty(), "the item shows when it came");
		// Page 2 with page size 1 skips the newest item, so its only entry must be the first task.
		assertEquals(String.valueOf(first), api.getList(page(2, 1)).getIlist().get(0).getId());

		List<FilterObject> filter = api.getFilter(Map.of("pageKey", "wf"));
		assertEquals(1, filter.size());
		// One filter group whose values hold only the test bill, since both to-dos come from it.
		assertEquals(List.of(BILL), filter.get(0).getFilterValue().stream().map(m -> m.get("key")).toList());

		ApproveResult result = api.quickApprove(Map.of("assignIds", String.valueOf(first)));
		assertEquals(Boolean.TRUE, result.getSuccess(), result.getMessage());
		assertEquals(1, result.getSuccessCount());
		// Approval finishes asynchronously; the history row gains an end time once done, while the
		// second task stays in t_wf_task untouched.
		assertNotNull(runJobsUntil(() -> query("select fid from t_wf_hitaskinst where fid = ? and fendtime is not null", first)));
		assertNotNull(query("select fid from t_wf_task where fid = ?", second));

		counts = api.getCount(new GetCountParam());
		// After one approval, the to-do count falls from 2 to 1 and the done count rises from 0 to
		// 1.
		assertEquals(1, counts.getTodoCount());
		assertEquals(1, counts.getDoneCount());
		var over = api.getOverList(page(1, 10)).getIlist();
		assertEquals(1, over.size());
		assertEquals(String.valueOf(first), over.get(0).getId());
		assertEquals("v1", over.get(0).getVeid());
		assertFalse(over.get(0).getBillId().isEmpty(), "the handled item names its bill");
		// Today's custom period covers the task just handled; a period of only tomorrow must leave
		// it out.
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
		// Completing UT2, the last task before End, finishes this instance, so the initiator has
		// one running and one finished application.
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
		// getMyList identifies items by process instance, so the task id is turned into its
		// fprocinstid for the comparison.
		Long procInstId = query("select fprocinstid from t_wf_task where fid = ?", startToApproval(key, initiator));

		RequestContext.get().setUserId(String.valueOf(initiator));
		var mine = api.getMyList(page(1, 10)).getIlist();
		assertEquals(1, mine.size());
		assertEquals(String.valueOf(procInstId), mine.get(0).getId());
		// The item's bill id must equal the business key stored on the process instance's
		// execution.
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
		// Two applications were started, but only the one whose instance has an end time counts as
		// finished.
		assertEquals(1, over.size(), "only the finished one of his two applications");
		assertEquals(String.valueOf(procInstId), over.get(0).getId());
		assertFalse(over.get(0).getBillId().isEmpty(), "the item names its bill");
		assertFalse(over.get(0).getDate().isEmpty(), "the item shows when it ended");
	}
}
