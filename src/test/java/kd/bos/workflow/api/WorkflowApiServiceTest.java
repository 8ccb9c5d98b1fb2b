/*
 * Calls the workflow's open API services for transfer, circulation, coordination (request, reply
 * and withdraw), participant replacement and event triggering through doCustomService with plain
 * parameter maps. Each service's result is checked on its ApiResult, and the participant rows are
 * read straight from the database. Most tests deploy a flow with a fresh approver and start it to
 * its approval task. Refusals for missing or wrong parameters are checked first. The request
 * context's user is then switched to the approver or helper before the calls that must act for
 * them.
 */
package kd.bos.workflow.api;

import static kd.bos.host.TestFlows.*;
import static kd.bos.workflow.task.mobile.api.impl.WFIErpHttpApiImplTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.entity.api.ApiResult;

/** The workflow's open API services on a live approval task, and their refusals. */
class WorkflowApiServiceTest {

	/**
	 * Reads the user of the task's ordinary participant row. After a transfer, reply or
	 * replacement it is compared with the single user expected to hold the task.
	 */
	private static final String PARTICIPANTS = "select fuserid from t_wf_participant where ftaskid = ? and ftype = 'participant'";
	/**
	 * Finds one user's coordinate-type row on a task. It is non-null while that user is an open
	 * coordinator and null once they have replied or the request was withdrawn.
	 */
	private static final String COORDINATOR = "select fid from t_wf_participant where ftaskid = ? and fuserid = ? and ftype = 'coordinate'";

	@BeforeAll
	static void bootHost() {
		boot();
	}

	@AfterEach
	void backToAdmin() {
		// Tests switch the shared request context to other users, so it is put back to user "1"
		// after each test to keep later tests from running as someone else.
		RequestContext.get().setUserId("1");
	}

	/**
	 * Pairs alternate arguments as key and value. For example, params("taskId", 5, "userId", "2")
	 * gives {taskId=5, userId="2"}. An odd count throws ArrayIndexOutOfBoundsException, and a
	 * non-String key throws ClassCastException.
	 */
	private static Map<String, Object> params(Object... kv) {
		Map<String, Object> m = new HashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	@Test
	void transferHandsTheTaskToAnotherUser() throws InterruptedException {
		long approver = newUser();
		long other = newUser();
		Long taskId = startToApproval(deploy(newUser(), approver), newUser());
		TaskTransferApiService api = new TaskTransferApiService();
		// Without transferOpinion and transferSubscribe the call is refused before the task is
		// looked at.
		assertFalse(api.doCustomService(params("taskId", taskId, "transfererId", other)).getSuccess(), "opinion and subscribe are required");
		// Every parameter is present, but the task id "x" is not a number, so the call is refused.
		assertFalse(api.doCustomService(params("taskId", "x", "transfererId", other, "transferOpinion", "", "transferSubscribe", "false")).getSuccess());

		// The successful transfer is made as the approver who holds the task.
		RequestContext.get().setUserId(String.valueOf(approver));
		ApiResult r = api.doCustomService(params("taskId", taskId, "transfererId", other, "transferOpinion", "请处理", "transferSubscribe", "false"));
		assertTrue(r.getSuccess(), r.getMessage());
		// The task's participant row now names the user it was transferred to.
		assertEquals(other, query(PARTICIPANTS, taskId));
	}

	@Test
	void circulationIsRefusedForAMissingTaskAndANodeWithoutCirculation() throws InterruptedException {
		TaskCirculateApiService api = new TaskCirculateApiService();
		// With no circulationMsg the call is refused.
		assertFalse(api.doCustomService(params("taskId", "1", "userId", "2")).getSuccess());
		// Task 42 does not exist, so the message carries the not-found text checked below.
		ApiResult missing = api.doCustomService(params("taskId", "42", "userId", "2", "circulationMsg", "请阅"));
		assertFalse(missing.getSuccess());
		assertTrue(missing.getMessage().contains("任务不存在"), missing.getMessage());
		long approver = newUser();
		Long taskId = startToApproval(deploy(newUser(), approver), newUser());
		// The deployed approval node does not allow circulation, so even a live task is refused,
		// with the unsupported text.
		ApiResult r = api.doCustomService(params("taskId", taskId, "userId", String.valueOf(newUser()), "circulationMsg", "请阅"));
		assertFalse(r.getSuccess());
		assertTrue(r.getMessage().contains("不支持"), r.getMessage());
	}

	@Test
	void coordinationRequestReplyRefusalAndWithdraw() throws InterruptedException {
		long approver = newUser();
		long helper = newUser();
		Long taskId = startToApproval(deploy(newUser(), approver), newUser());
		TaskCoorinateApiService request = new TaskCoorinateApiService();
		// Every other parameter is present, but isPublic is missing.
		assertFalse(request.doCustomService(params("taskId", taskId, "userIds", helper, "coordinateMsg", "请协办")).getSuccess(), "isPublic is required");
		assertTrue(request.doCustomService(params("taskId", 42L, "userIds", helper, "coordinateMsg", "请协办", "isPublic", "true"))
				.getMessage().contains("任务不存在"));
		// A reply on a task that does not exist is refused.
		assertFalse(new TaskCoordinateReplyApiService().doCustomService(params("taskId", 42L, "taskCoordinateOpinion", "同意")).getSuccess());

		RequestContext.get().setUserId(String.valueOf(approver));
		// The leading space in userIds is tolerated: the request succeeds and the helper gets a
		// coordinate row.
		ApiResult r = request.doCustomService(params("taskId", taskId, "userIds", " " + helper, "coordinateMsg", "请协办", "isPublic", "true"));
		assertTrue(r.getSuccess(), r.getMessage());
		assertNotNull(query(COORDINATOR, taskId, helper));

		TaskCoordinateRequestWithdrawApiService withdraw = new TaskCoordinateRequestWithdrawApiService();
		// Withdrawing for a user who was never asked fails, and the helper's row is left as it
		// was.
		ApiResult notCoordinator = withdraw.doCustomService(params("taskId", taskId, "coordinaterId", String.valueOf(newUser())));
		assertFalse(notCoordinator.getSuccess());
		assertNotNull(query(COORDINATOR, taskId, helper));
		r = withdraw.doCustomService(params("taskId", taskId, "coordinaterId", String.valueOf(helper)));
		assertTrue(r.getSuccess(), r.getMessage());
		assertNull(query(COORDINATOR, taskId, helper));
	}

	@Test
	void coordinatorReplies() throws InterruptedException {
		long approver = newUser();
		long helper = newUser();
		Long taskId = startToApproval(deploy(newUser(), approver), newUser());
		RequestContext.get().setUserId(String.valueOf(approver));
		assertTrue(new TaskCoorinateApiService().doCustomService(params("taskId", taskId, "userIds", String.valueOf(helper),
				"coordinateMsg", "请协办", "isPublic", "false")).getSuccess());
		// The reply has to come from the helper, so the context switches to them after the
		// request.
		RequestContext.get().setUserId(String.valueOf(helper));
		ApiResult r = new TaskCoordinateReplyApiService().doCustomService(params("taskId", taskId, "taskCoordinateOpinion", "已阅，同意"));
		assertTrue(r.getSuccess(), r.getMessage());
		assertNull(query(COORDINATOR, taskId, helper), "the coordinator's part is done");
		// Once the coordination is replied to, the approver is still the task's participant.
		assertEquals(approver, query(PARTICIPANTS, taskId));
	}

	@Test
	void participantsAreReplacedByUserNumbers() throws InterruptedException {
		long approver = newUser();
		long other = newUser();
		Long taskId = startToApproval(deploy(newUser(), approver), newUser());
		UpdataTaskInfoAndParticipantApiService api = new UpdataTaskInfoAndParticipantApiService();
		// Neither userIds nor userNumbers is given, so the call is refused.
		assertFalse(api.doCustomService(params("taskId", taskId)).getSuccess());
		assertFalse(api.doCustomService(params("taskId", 42L, "userIds", List.of(other))).getSuccess(), "no such task");
		// The same user number given twice still ends with one participant row for that user.
		ApiResult r = api.doCustomService(params("taskId", taskId, "userNumbers", List.of("u" + other, "u" + other)));
		assertTrue(r.getSuccess(), r.getMessage());
		assertEquals(other, query(PARTICIPANTS, taskId));
	}

	@Test
	void triggeringAnUnknownEventFails() {
		TriggerEventApiService api = new TriggerEventApiService();
		// A call without data is refused.
		assertFalse(api.doCustomService(params("eventNumber", "evt_x")).getSuccess());
		// The nanoTime suffix makes an event number that no event has, and the failure is reported
		// with error code "500".
		ApiResult r = api.doCustomService(params("eventNumber", "no_such_evt" + System.nanoTime(), "data", Map.of("id", 1)));
		assertFalse(r.getSuccess());
		assertEquals("500", r.getErrorCode());
	}
}
