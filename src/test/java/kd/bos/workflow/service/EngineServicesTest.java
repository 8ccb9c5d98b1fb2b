/*
 * Calls engine services directly against processes deployed through TestFlows, with users from
 * newUser, keys made unique by System.nanoTime, and new bills. The helpers chain: deploy registers
 * a start, submit, approve, end definition and reads its id; start signals it for a bill and finds
 * the root execution; waitForTask polls for a node's task row; participantOf reads the task's
 * assigned user. The tests then hand over tasks and definitions, read list data, withdraw, and
 * query node, flowchart, comment and page data of a running instance.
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
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.host.Launcher;
import kd.bos.host.TestFlows;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.task.ThirdCommentInfo;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * The engine's public calls as their callers make them: batch hand-over of tasks and process
 * definitions, the bill subject and operation log lists, the applied list, withdraw of a running
 * application, the next node of a bill and the calls joined to first-commit commands.
 */
class EngineServicesTest {

	private static final String BILL = "tst_auditbill";
	private static final String DECISIONS = ",\"decisionOptions\":[{\"number\":\"Consent\",\"name\":\"同意\",\"auditType\":\"approve\","
			+ "\"defaultDecision\":true}]";
	private static WorkflowService ws;
	private static RuntimeService runtime;
	private static TaskService tasks;

	@BeforeAll
	static void boot() {
		Launcher.boot();
		ws = ServiceFactory.getService(WorkflowService.class);
		runtime = ProcessEngines.getDefaultProcessEngine().getRuntimeService();
		tasks = ProcessEngines.getDefaultProcessEngine().getTaskService();
	}

	/** Deploys start - submit - approve(approver) - end for the test bill; returns the definition id. */
	private static Long deploy(String key, long approver) {
		// UT1 gets participant 1, and UT2, an AuditTask, gets the chosen approver plus the
		// decision options. The definition id is then looked up by key, so each test must pass a
		// key unique to it.
		TestFlows.deploy(key, "审批流", BILL, "", shape("Start", "StartSignalEvent", "\"name\":\"开始\"", "f1"),
				shape("f1", "SequenceFlow", "", "UT1"), shape("UT1", "UserTask", "\"name\":\"提交\"," + participant(1L), "f2"),
				shape("f2", "SequenceFlow", "", "UT2"), shape("UT2", "AuditTask", "\"name\":\"审批\"," + participant(approver) + DECISIONS, "f3"),
				shape("f3", "SequenceFlow", "", "End"), shape("End", "EndNoneEvent", ""));
		return query("select fid from t_wf_procdef where fkey = ?", key);
	}

	/** Starts the process for the bill as the addressing job does; returns the instance id. */
	private static Long start(String key, String billId) {
		signal(key, BILL, billId, RequestContext.get().getUserId());
		// The root execution is the one with fparentid 0; its id serves as the process instance id
		// in every later query.
		return query("select fid from t_wf_execution where fbusinesskey = ? and fparentid = 0", billId);
	}

	private static Long waitForTask(Long procInstId, String taskDefKey) throws InterruptedException {
		return runJobsUntil(() -> query("select fid from t_wf_task where fprocinstid = ? and ftaskdefid = ?", procInstId, taskDefKey));
	}

	private static Long participantOf(Long taskId) {
		// Only rows of type participant count, so a handed-over task must show the receiver here.
		return query("select fuserid from t_wf_participant where ftaskid = ? and ftype = 'participant'", taskId);
	}

	@Test
	void batchTransferMovesTheSelectedTasksToTheReceiver() throws InterruptedException {
		long from = newUser();
		long to = newUser();
		String key = "bt" + System.nanoTime();
		deploy(key, from);
		Long t1 = waitForTask(start(key, newBill()), "UT2");
		Long t2 = waitForTask(start(key, newBill()), "UT2");
		// Both task ids go in one comma-separated string, with from and to as strings; the two
		// trailing flags are passed as false and true.
		Map<String, String> result = runtime.batchTransferTasks(t1 + "," + t2, String.valueOf(from), String.valueOf(to),
				new LocaleString("移交"), Boolean.FALSE, Boolean.TRUE);
		// The title is checked for a fixed phrase holding the count 2, and the whole result map is
		// the failure message.
		assertTrue(result.get("title").contains("成功2条"), result.toString());
		assertEquals(to, participantOf(t1));
		assertEquals(to, participantOf(t2));
	}

	@Test
	void batchTransferOfADefinitionGivesItsNodesToTheReceiver() throws InterruptedException {
		long from = newUser();
		long to = newUser();
		String key = "bp" + System.nanoTime();
		Long procDefId = deploy(key, from);
		// The arguments are swapped first. Handing over from the receiver, who sits in no node,
		// must leave details empty. The real hand-over then names the key in details, and a new
		// instance's approval task goes to the receiver.
		Map<String, String> none = runtime.batchTransferProcessDefinitions(String.valueOf(procDefId), String.valueOf(to), String.valueOf(from));
		assertTrue(none.get("details").isEmpty(), "a user who is in no node hands nothing over");
		Map<String, String> result = runtime.batchTransferProcessDefinitions(String.valueOf(procDefId), String.valueOf(from), String.valueOf(to));
		assertTrue(result.get("details").contains(key), result.toString());
		assertEquals(to, participantOf(waitForTask(start(key, newBill()), "UT2")), "a new instance goes to the receiver");
	}

	@Test
	void billSubjectAndOperationLogListsGiveTheFieldsTheyShow() throws InterruptedException {
		DynamicObject subject = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("wf_billsubjectmodel");
		subject.set("entityNumber", "bs" + System.nanoTime());
		subject.set("billName", "单据");
		kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] { subject });
		// The filter is wrapped in a mutable ArrayList and narrows the page of 100 rows to the
		// subject just saved.
		DynamicObjectCollection rows = ws.getManagementService().getBillSubjectModelData("wf_billsubjectmodel", 0, 100,
				new ArrayList<>(List.of(new QFilter("entitynumber", "=", subject.get("entityNumber")))), null);
		assertEquals(subject.get("entityNumber"), rows.get(0).get("entitynumber"));

		long approver = newUser();
		String key = "ol" + System.nanoTime();
		deploy(key, approver);
		Long procInstId = start(key, newBill());
		Long taskId = waitForTask(procInstId, "UT2");
		DynamicObject logged = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("wf_operationlog");
		logged.set("procInstId", procInstId);
		logged.set("type", "transfer");
		logged.set("owner", "甲");
		kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] { logged });
		// The extra condition is an SQL fragment whose placeholder is bound from the parameter
		// list; the assertions read the last returned row.
		DynamicObjectCollection log = ws.getRepositoryService().getOperationLogList(0, 100, "AND a.fprocinstid = ?",
				new ArrayList<>(List.of(procInstId)), null);
		assertFalse(log.isEmpty());
		assertEquals("transfer", log.get(log.size() - 1).get("type"));
		assertEquals("甲", log.get(log.size() - 1).get("owner"));
	}

	@Test
	void appliedListShowsTheUsersEndedApplications() throws InterruptedException {
		long approver = newUser();
		String key = "ap" + System.nanoTime();
		deploy(key, approver);
		String user = RequestContext.get().getUserId();
		// The count is taken before the runs, so the end check only needs the delta: the ended
		// application adds one and the running one adds none, even if other tests left rows for
		// the same user.
		long before = tasks.getTaskCenterDataCount(user, "applyed", BILL, "", new ArrayList<>());
		Long ended = start(key, newBill());
		tasks.complete(waitForTask(ended, "UT2"), approver, new HashMap<>());
		// Waits until the history row has an end time, so the list below sees this instance as
		// ended.
		runJobsUntil(() -> query("select fid from t_wf_hiprocinst where fid = ? and fendtime is not null", ended));
		Long running = start(key, newBill());
		waitForTask(running, "UT2");
		DynamicObjectCollection rows = tasks.getTaskCenterData(0, 100, user, null, BILL, "applyed", "AND a.fid in (?, ?)",
				new ArrayList<>(List.of(ended, running)), null);
		assertEquals(1, rows.size());
		assertEquals(ended, rows.get(0).get("id"));
		assertEquals(before + 1, tasks.getTaskCenterDataCount(user, "applyed", BILL, "", new ArrayList<>()));
	}

	@Test
	void runningApplicationIsWithdrawnAndNextNodeIsFoundByBill() throws InterruptedException {
		long approver = newUser();
		String key = "wd" + System.nanoTime();
		deploy(key, approver);
		String bill = newBill();
		Long procInstId = start(key, bill);
		assertNotNull(waitForTask(procInstId, "UT2"));
		List<Map<String, Object>> next = tasks.getNextUserTaskNode(bill);
		assertNotNull(next);
		// A null task id together with the instance id withdraws the whole application: the root
		// execution row disappears, and the history row records the withdraw delete reason.
		tasks.withdrawTask(null, procInstId);
		assertNull(query("select fid from t_wf_execution where fid = ?", procInstId));
		assertNotNull(query("select fid from t_wf_hiprocinst where fid = ? and fdeletereason = 'process instance withdraw'", procInstId));
	}

	@Test
	void joinedCallsAnswerForARunningInstance() throws InterruptedException {
		long approver = newUser();
		String key = "jc" + System.nanoTime();
		deploy(key, approver);
		String bill = newBill();
		Long procInstId = start(key, bill);
		Long taskId = waitForTask(procInstId, "UT2");
		assertEquals("UT2", tasks.getBPMNTaskInfoByProcessInstanceIdAndActId(taskId, procInstId, "UT2").getId());
		assertNotNull(tasks.fullViewFlowchar(procInstId, Boolean.TRUE));
		assertNotNull(tasks.getSubjectValue(key, bill, Boolean.TRUE));
		assertTrue(tasks.getExeConversionRecords(procInstId, null).isEmpty());
		assertEquals(List.of(taskId), tasks.GetTaskIdsByCellIdAndProcInstId("UT2", String.valueOf(procInstId)));
		assertEquals(0, runtime.getSSCOrAutoOrNotifyTaskCount(List.of(procInstId)), "an approval node is none of them");
		assertEquals(List.of(approver), tasks.getWfAssignPersons(bill, key,
				kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(Long.valueOf(bill), BILL)).get("UT2"));
		// The same lookup with a null instance id returns the BPMN UserTask model, which becomes
		// the starting node of the next-node search.
		kd.bos.workflow.bpmn.model.UserTask node = (kd.bos.workflow.bpmn.model.UserTask) tasks.getBPMNTaskInfoByProcessInstanceIdAndActId(taskId, null, "UT2");
		// With an approve decision of Consent, the first entry's nextNode is End, since UT2 flows
		// straight to the end event.
		assertEquals("End", ((kd.bos.workflow.bpmn.model.FlowElement) runtime.getNextUseableUserTaskNodeForProcessStart(node, new HashMap<>(Map.of("auditType", "approve", "auditNumber", "Consent")),
				kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(Long.valueOf(bill), BILL), null, (kd.bos.workflow.engine.task.TaskInfo) tasks.getTask(taskId)).get(0).get("nextNode")).getId());
		assertTrue(tasks.getWebPageUrlByTaskId(taskId, "wf").contains("taskId=" + taskId));
		// Assigning a participant for End is stored as a page variable named after UT2, which the
		// next assertion looks up.
		tasks.assignNextParticipant(taskId, Map.of("End", List.of(String.valueOf(approver))));
		assertTrue(tasks.getPageVariables(taskId).containsKey("ut2assignparticipant"));
		ThirdCommentInfo info = new ThirdCommentInfo();
		info.setTaskId(taskId);
		info.setUserId(approver);
		info.setMessage(new LocaleString("外部意见"));
		tasks.addTrdComment(info);
		// The comment id is read from info after addTrdComment, so the call must have set it; the
		// task's comment list must contain that id.
		assertTrue(tasks.getTaskComments(taskId).stream().anyMatch(c -> info.getId().equals(c.getId())));
	}
}
