package kd.bos.workflow.engine.impl.bpmn;

import static kd.bos.host.TestFlows.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.host.Launcher;
import kd.bos.host.TestFlows;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.impl.bpm.model.BpmStartupItem;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.model.ProcessDefinitionStartInfo;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.util.AddressProcessUtils;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * Business flows (bill A's node BT1, a line with a bill relation, bill B's node BT2, end): a bill's
 * operation starts them, a pushed bill moves them on, an auto line converts, and they end. The
 * public helpers are the shared set-up of business-flow tests.
 */
public class BizFlowTest {

	/**
	 * Bill A, the source bill that starts the flows.
	 */
	public static final String BILL_A = "tst_bizbilla";
	/**
	 * Bill B, the target bill converted from A.
	 */
	public static final String BILL_B = "tst_bizbillb";

	private static ProcessEngineConfigurationImpl cfg;

	@BeforeAll
	static void boot() {
		Launcher.boot();
		cfg = (ProcessEngineConfigurationImpl) ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration();
	}

	@AfterEach
	void backToAdmin() {
		RequestContext.get().setUserId("1");
	}

	/** A new audited bill of the entity (tst_bizbilla, tst_bizbillb); its id. */
	public static String newBizBill(String entity) {
		// The nanoTime id is unique within a run; for example, id 123 gets bill number NO-123 and
		// status C.
		String billId = String.valueOf(System.nanoTime());
		// Bills live on the basedata route, while the workflow tables use the workflow route.
		DB.update(DBRoute.basedata, "insert into t_" + entity + " (fid, fbillno, fbillstatus) values (?, ?, 'C')",
				new Object[] { Long.valueOf(billId), "NO-" + billId });
		return billId;
	}

	/** The bill relation of a line: B made from A by conversion, in the mode (manualpush, auto) with extra settings. */
	public static String relation(String mode, String extra) {
		return "\"billRelationshipModel\":{\"relationType\":\"botpTargetBills\",\"conversionMode\":\"" + mode
				+ "\",\"conversionType\":\"push\"" + extra + "}";
	}

	/**
	 * The graph JSON of a business flow started by bill A's operation (none: started by its signal only):
	 * Start - BT1 (bill A) - f1 (the line's properties) - BT2 (bill B from A, the user, done by B's save) - End.
	 */
	public static String bizGraph(String key, String operation, String lineProps, String bt2Props, long user) {
		return bizGraph(key, operation, "", lineProps, bt2Props, user);
	}

	/** The same business flow graph with extra properties of BT1 too. */
	public static String bizGraph(String key, String operation, String bt1Props, String lineProps, String bt2Props, long user) {
		// A null operation leaves out operationNumbers, so only the signal starts the flow.
		String start = "{\"entitynumber\":\"" + BILL_A + "\",\"nodeid\":\"BT1\",\"allowstart\":true"
				+ (operation == null ? "" : ",\"operationNumbers\":\"" + operation + "\"") + "}";
		// The process type marks the graph as a business flow, whose start items name bill A's
		// node BT1.
		return graph(key, "业务流", BILL_A, ",\"processType\":\"BizFlow\",\"startItems\":[" + start + "]",
				shape("Start", "StartSignalEvent", "\"name\":\"开始\"", "f0"), shape("f0", "SequenceFlow", "", "BT1"),
				shape("BT1", "BillTask", "\"name\":\"源单\",\"entityNumber\":\"" + BILL_A + "\"" + bt1Props, "f1"),
				shape("f1", "SequenceFlow", lineProps, "BT2"),
				shape("BT2", "BillTask", "\"name\":\"目标单\",\"entityNumber\":\"" + BILL_B + "\",\"sourceEntityNumber\":\"" + BILL_A
						+ "\",\"operationStr\":\"save\"," + participant(user) + bt2Props, "f2"),
				shape("f2", "SequenceFlow", "", "End"), shape("End", "EndNoneEvent", ""));
	}

	/** Saves and deploys the business flow graph; its key. */
	public static String deployBizFlow(String key, String graphJson) {
		ModelEntity model = model(key, "业务流", BILL_A);
		model.setType("BizFlow");
		model.setEntraBillId(BILL_A);
		return TestFlows.deploy(save(model, graphJson));
	}

	/** Starts the business flow for bill A as the addressing job signals it (key.entity); the instance id. */
	public static Long startBizFlow(String key, String billId) {
		// The signal name is the key with bill A's entity appended, for example
		// "bz1.tst_bizbilla".
		signal(key + "." + BILL_A, BILL_A, billId, "1");
		return instanceOf(billId);
	}

	/** The instance the bill started (it may have ended already, its jobs run as they are handed on), or null. */
	public static Long instanceOf(String billId) {
		// Ordered by id, so the oldest instance of the bill is returned when there are several.
		return query("select fid from t_wf_hiprocinst where fbusinesskey = ? order by fid", billId);
	}

	/** The first column of the first row as text, or null. */
	public static String text(String sql, Object... params) {
		// Runs on the workflow route, like query.
		return DB.query(DBRoute.workflow, sql, params, rs -> rs.next() ? rs.getString(1) : null);
	}

	/** The process definition's id by its key. */
	public static Long procDefOf(String key) {
		return query("select fid from t_wf_procdef where fkey = ?", key);
	}

	/** The flow's activity records of the node in the instance. */
	static Long reached(Long procInstId, String node) {
		return query("select count(*) from t_wf_hiactinst where fprocinstid = ? and factid = ?", procInstId, node);
	}

	@Test
	void aBillsAuditStartsTheBusinessFlowWhoseStartConditionHolds() {
		String key = "bz" + System.nanoTime();
		deployBizFlow(key, bizGraph(key, "audit", "", "", newUser()));
		String yes = newBizBill(BILL_A);
		String no = newBizBill(BILL_A);
		// the start condition as the start-up condition page keeps it
		List<BpmStartupItem> items = ServiceFactory.getService(WorkflowService.class).getManagementService().findBpmStartupItemsByProcDefId(procDefOf(key));
		// Only bill yes's number meets the condition; for id 123 the expression is model.billno ==
		// 'NO-123'.
		items.get(0).setCondition("{\"expression\":\"model.billno == 'NO-" + yes + "'\"}");
		ServiceFactory.getService(WorkflowService.class).getManagementService().updateBpmStartupCondition(procDefOf(key), items);

		// the addressing job's own look-up after its licence check, for each audited bill
		ProcessDefinitionStartInfo found = cfg.getCommandExecutor().execute(ctx -> AddressProcessUtils.address(ctx,
				BusinessDataServiceHelper.loadSingle(Long.valueOf(yes), BILL_A), "audit", null));
		assertNotNull(found, "the business flow whose condition holds is found for the audit");
		assertEquals(key, found.getNumber());
		assertNull(cfg.getCommandExecutor().execute(ctx -> AddressProcessUtils.address(ctx,
				BusinessDataServiceHelper.loadSingle(Long.valueOf(no), BILL_A), "audit", null)), "a bill not meeting it starts none");
		// The found definition's number is the key the flow is signalled by.
		Long procInstId = startBizFlow(found.getNumber(), yes);
		assertEquals(1L, reached(procInstId, "BT1"), "the business flow starts at BT1");
	}

	/** Whether the instance ended: its end time set and no execution left. */
	public static boolean ended(Long procInstId) {
		// Both checks are needed: the end time is set, and no execution of the instance is left.
		return query("select fid from t_wf_hiprocinst where fid = ? and fendtime is not null", procInstId) != null
				&& query("select count(*) from t_wf_execution where fprocinstid = ?", procInstId) == 0L;
	}

	@Test
	void theInstanceEndsWhenItsLastTokenEnds() throws InterruptedException {
		String key = "bz" + System.nanoTime();
		deployBizFlow(key, bizGraph(key, null, "", "", newUser()));
		Long procInstId = startBizFlow(key, newBizBill(BILL_A));
		assertTrue(runJobsUntil(() -> ended(procInstId)), "the business flow ended with its token");
		assertEquals(1L, reached(procInstId, "End"));
	}

	/** The user's push of bill A into a new bill B (the host's conversion), which the user then saves; B's id. */
	public static String pushAndSave(String billA) {
		PushArgs args = new PushArgs();
		args.setSourceEntityNumber(BILL_A);
		args.setTargetEntityNumber(BILL_B);
		args.getSelectedRows().add(new ListSelectedRow(Long.valueOf(billA)));
		// The push makes a single target bill from the one selected row.
		DynamicObject billB = ConvertServiceHelper.push(args).getTargetDataObjects().get(0);
		SaveServiceHelper.save(new DynamicObject[] { billB });
		// The id comes from the saved bill's primary key.
		return String.valueOf(billB.getPkValue());
	}

	/** Hands the bill's operation to the workflow as the host's operation does (an addressing job). */
	public static void operate(String entity, String billId, String operation) {
		ServiceFactory.getService(WorkflowService.class).getRuntimeService().tryTriggerProcess(
				new DynamicObject[] { BusinessDataServiceHelper.loadSingle(Long.valueOf(billId), entity) }, operation, new HashMap<>());
	}

	/** The to-do of the node in the instance, made by the jobs. */
	public static Long toDo(Long procInstId, String node) throws InterruptedException {
		return runJobsUntil(() -> query("select fid from t_wf_task where fprocinstid = ? and ftaskdefid = ?", procInstId, node));
	}

	@Test
	void savingABillPushedByHandClosesTheToDoAndTheFlowGoesOnToTheEnd() throws InterruptedException {
		String key = "bz" + System.nanoTime();
		deployBizFlow(key, bizGraph(key, null, relation("manualpush", ""), "", newUser()));
		String a1 = newBizBill(BILL_A);
		Long procInstId = startBizFlow(key, a1);
		Long taskId = toDo(procInstId, "BT2");
		assertNotNull(taskId, "BT2's to-do is made");
		String b1 = pushAndSave(a1);
		// Only the save handed to the workflow finishes BT2, which is done by B's save.
		operate(BILL_B, b1, "save");
		assertTrue(runJobsUntil(() -> ended(procInstId)), "B1's execution went on to the end and the flow ended");
		assertNull(query("select fid from t_wf_task where fid = ?", taskId), "A1's to-do at BT2 is closed");
		// The closed to-do's comment is recorded with the converted type.
		assertEquals("converted", text("select ftype from t_wf_hicomment where ftaskid = ?", taskId));
		// The end is reached under B's id as business key.
		assertEquals(1L, query("select count(*) from t_wf_hiactinst where fprocinstid = ? and fbusinesskey = ? and factid = 'End'", procInstId, b1));
	}

	/** The B bill the tracker holds as made from the A bill, or null. */
	public static Long madeFrom(String billA) {
		return query("select ftbillid from t_botp_billtracker where fsentitynumber = ? and fsbillid = ? and ftentitynumber = ?",
				BILL_A, Long.valueOf(billA), BILL_B);
	}

	@Test
	void anAutoLineConvertsTheBillInAJobAndTheMadeBillGoesOnToTheEnd() throws InterruptedException {
		String key = "bz" + System.nanoTime();
		deployBizFlow(key, bizGraph(key, null, relation("auto", ""), "", newUser()));
		String a3 = newBizBill(BILL_A);
		Long procInstId = startBizFlow(key, a3);
		assertTrue(runJobsUntil(() -> ended(procInstId)), "A3's execution was closed and the B bill's went on to the end");
		Long b3 = madeFrom(a3);
		assertNotNull(b3, "A3 was converted into a B bill, linked in the tracker");
		assertEquals(1L, query("select count(*) from t_wf_hiactinst where fprocinstid = ? and fbusinesskey = ? and factid = 'End'", procInstId,
				String.valueOf(b3)));
		// An auto line converts without any to-do.
		assertEquals(0L, query("select count(*) from t_wf_hitaskinst where fprocinstid = ?", procInstId), "no to-do was made");
	}

	/** Two A bills sent in one event with one business trace number into a flow converging them on its auto line, run to its end; their ids. */
	public static String[] convergeInOneTracedEvent() throws InterruptedException {
		String key = "bz" + System.nanoTime();
		String event = "evt" + key;
		// The event start item is inserted just before the only startItems entry in the graph;
		// convergence gathers executions on the auto line.
		deployBizFlow(key, bizGraph(key, null, relation("auto", ",\"enableDataConvergence\":true,\"aggregateType\":\"executionAggregate\""), "",
				newUser()).replace("\"startItems\":", "\"evtStartItems\":[{\"eventNumber\":\"" + event + "\"}],\"startItems\":"));
		String a1 = newBizBill(BILL_A);
		String a2 = newBizBill(BILL_A);
		// the two bills come in one event with one business trace number, so the second joins the first's instance
		Map<String, Object> trace = Map.of("biztraceno", "tr-" + key);
		RuntimeService runtime = ServiceFactory.getService(WorkflowService.class).getRuntimeService();
		// A mutable copy of the trace variables, since Map.of's map cannot be changed.
		runtime.tryTriggerProcessByEvent(BILL_A, new String[] { a1, a2 }, event, new HashMap<>(trace));
		// The second bill joins the first bill's instance, so that instance is the one that must
		// end.
		Long procInstId = instanceOf(a1);
		assertTrue(runJobsUntil(() -> ended(procInstId)), "neither bill was left waiting");
		return new String[] { a1, a2 };
	}

	@Test
	void dataConvergenceConvertsBothBillsOfTheTraceInOnePushWhenTheSecondArrives() throws InterruptedException {
		String[] a = convergeInOneTracedEvent();
		assertNotNull(madeFrom(a[0]));
		assertNotNull(madeFrom(a[1]));
		// Two conversion records share the target made from A1, so one push converted both bills.
		assertEquals(2L, query("select count(*) from t_wf_execonversion where ftagbusinesskey = ?",
				String.valueOf(madeFrom(a[0]))), "A1's target was made in the push that converted both");
	}
}
