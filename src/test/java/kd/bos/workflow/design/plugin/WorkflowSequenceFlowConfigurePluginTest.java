/*
 * Drives the designer's sequence-flow page and the workflow engine together, using the statically
 * imported designer and flow helpers. Models are built, configured on their pages, saved and
 * deployed. Instances are then signalled on a bill, and engine jobs are run by hand until the
 * database shows which node the instance reached. The tests check several things: a condition from
 * the rule dialog lets an instance past the start only for the matching user; a default flow is
 * renamed 其他 and is taken only when the conditional flow does not hold; names and event names
 * survive reopening; and a bill flow's data-convergence rule and aggregate type come back in the
 * dialog and reach the deployed model.
 */
package kd.bos.workflow.design.plugin;

import static kd.bos.host.TestFlows.*;
import static kd.bos.workflow.design.plugin.DesignerScreens.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.TextEdit;
import kd.bos.host.Launcher;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.bpmn.graph.model.GraphCell;
import kd.bos.workflow.bpmn.model.BillRelationshipModel;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.design.graph.model.GraphModel;
import kd.bos.workflow.engine.impl.asyncexecutor.schedule.AcquireAsyncJobsDueTask;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * The sequence-flow panel: the condition set in the rule dialog decides whether the engine takes the flow; a default flow is
 * named "other"; a bill flow's data-convergence settings come back on reopening.
 */
class WorkflowSequenceFlowConfigurePluginTest {

    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    /** Starts the process for the bill and runs its jobs; whether it went on from the start. */
    private static boolean leftTheStart(String key, Object billId) throws InterruptedException {
        // Starts the process on the bos_user bill. The loop below then runs the async-jobs-due
        // task itself instead of waiting for a scheduler.
        signal(key, "bos_user", String.valueOf(billId), "1");
        String sql = "select count(*) from t_wf_hiactinst where fbusinesskey = ? and factid = 'UserTask1'";
        // Tries up to 20 times, running the task and sleeping 50 ms each round, so it gives up
        // after about a second of sleeps. It stops early once a history row for UserTask1 exists
        // for this bill.
        for (int i = 0; i < 20 && query(sql, String.valueOf(billId)) == 0; i++) {
            new AcquireAsyncJobsDueTask().execute(RequestContext.get(), new HashMap<>());
            Thread.sleep(50);
        }
        // A final count decides the result, so a row written during the last sleep still counts.
        // False means the instance never reached UserTask1.
        return query(sql, String.valueOf(billId)) > 0;
    }

    @Test
    void theConditionSetInTheRuleDialogDecidesTheFlowAndTheDefaultFlowIsNamedOther() throws InterruptedException {
        ModelEntity model = model("sf");
        FormView designer = designer(model);
        GraphCell flow = cell(designer, "SequenceFlow");
        FormView config = configure(designer, "SequenceFlow", flow.getResourceId());
        assertEquals("wf_sequenceflow", config.getFormShowParameter().getFormId());
        config.getControl("conditionalrule").click();
        // The rule editor is the latest form the flow page showed, and it receives the flow's
        // resource id as itemId.
        FormShowParameter rule = config.getShownForms().get(config.getShownForms().size() - 1);
        assertEquals(flow.getResourceId(), rule.getCustomParam("itemId"));
        FormView editor = (FormView) SessionManager.getCurrent().getView(rule.getPageId());
        // The expected user number contains the model key, so only the user saved below can
        // satisfy the condition.
        String vip = "vip" + model.getKey();
        editor.getModel().setValue("expression", "model.number == '" + vip + "'");
        editor.getControl("btnok").click();
        // OK in the editor writes the expression back into the flow page's conditionalrule field.
        assertEquals("model.number == '" + vip + "'", config.getModel().getValue("conditionalrule"));

        // Deploys the designer's current BPMN JSON, so the condition set above is the one the
        // engine evaluates.
        deploy(save(model, ide(designer).getGraphModel().getBpmnModelJson()));
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("number", vip);
        user.set("enable", true);
        SaveServiceHelper.save(new DynamicObject[] {user});
        // The saved vip user satisfies the condition and reaches UserTask1. With bill id 1 the
        // test expects the condition to fail and the instance to stay at the start.
        assertTrue(leftTheStart(model.getKey(), user.getPkValue()));
        assertFalse(leftTheStart(model.getKey(), 1L));

        FormView other = configure(designer, "SequenceFlow", "SequenceFlow2");
        // Marking SequenceFlow2 as default sets its name to 其他, both in the graph model and on the
        // page.
        other.getModel().setValue("defaultflow", true);
        assertEquals("其他", ide(designer).getGraphModel().getProperty("SequenceFlow2", "SequenceFlow", "name"));
        assertEquals("其他", other.getModel().getValue("name"));
    }

    @Test
    void aLinesNameAndABroadcastNodesEventNameShowAgainOnReopening() {
        ModelEntity model = model("nm");
        FormView designer = designer(model);
        ide(designer).getGraphModel().getCellProperties(GraphModel.ROOT_ID).put("orgUnitId", "0");
        GraphCell task = insert(designer, "BroadcastTask");
        ide(designer).getGraphModel().setProperty(task.getResourceId(), "BroadcastTask", "eventType", "bizEvent");
        FormView broadcast = configure(designer, "BroadcastTask", task.getResourceId());
        ((TextEdit) broadcast.getControl("eventname")).buttonClick();
        FormShowParameter picker = broadcast.getShownForms().get(broadcast.getShownForms().size() - 1);
        // Returning the event's number and name to the broadcast page and closing the picker fills
        // that page's eventname field.
        SessionManager.getCurrent().getView(picker.getPageId()).returnDataToParent(Map.of("number", "evt1", "name", "单据已审核"));
        SessionManager.getCurrent().getView(picker.getPageId()).close();
        configure(designer, "SequenceFlow", "SequenceFlow2").getModel().setValue("name", "同意");
        designer.getControl("save").click();

        // Reopens the designer on the model reloaded from the repository, so both values must have
        // gone through the designer's save.
        FormView reopened = designer(ServiceFactory.getService(WorkflowService.class).getRepositoryService().getModel(model.getId()));
        assertEquals("单据已审核", configure(reopened, "BroadcastTask", task.getResourceId()).getModel().getValue("eventname"));
        assertEquals("同意", configure(reopened, "SequenceFlow", "SequenceFlow2").getModel().getValue("name"));
    }

    /** The node the bill's instance went on to from the start: UTA or UTD. */
    private static String nodeAfterTheStart(String key, String bill) throws InterruptedException {
        signal(key, "tst_auditbill", bill, "1");
        // The root execution is the one with fparentid 0, and its id is the process instance the
        // tasks belong to.
        Long procInstId = query("select fid from t_wf_execution where fbusinesskey = ? and fparentid = 0", bill);
        // Runs jobs until the instance has a task and returns that task's definition id.
        String node = runJobsUntil(() -> DB.query(DBRoute.workflow, "select ftaskdefid from t_wf_task where fprocinstid = ?",
                new Object[] {procInstId}, rs -> rs.next() ? rs.getString(1) : null));
        // Exactly one task must exist, so a start that took both flows fails here.
        assertEquals(1L, query("select count(*) from t_wf_task where fprocinstid = ?", procInstId));
        return node;
    }

    @Test
    void aFlowMarkedDefaultOnItsPageIsTakenOnlyWhenNoOtherFlowHolds() throws InterruptedException {
        // nanoTime makes the process key unique for each run.
        String key = "df" + System.nanoTime();
        String held = newBill();
        // Flow fa's condition names the bill number NO- followed by held's id, so held goes to
        // UTA. Any other new bill needs the default flow fd to reach UTD.
        ModelEntity model = save(model(key, "默认线", "tst_auditbill"), graph(key, "默认线", "tst_auditbill", ",\"orgUnitId\":\"0\"",
                shape("Start", "StartSignalEvent", "", "fa", "fd"),
                shape("fa", "SequenceFlow", "\"conditionExpression\":\"model.billno == 'NO-" + held + "'\"", "UTA"),
                shape("fd", "SequenceFlow", "", "UTD"), shape("UTA", "AuditTask", "\"name\":\"甲\"," + participant(newUser()), "fa1"),
                shape("UTD", "AuditTask", "\"name\":\"丁\"," + participant(newUser()), "fd1"), shape("fa1", "SequenceFlow", "", "End"),
                shape("fd1", "SequenceFlow", "", "End"), shape("End", "EndNoneEvent", "")));
        FormView designer = designer(model);
        // fd is marked default only on its page, not in the graph JSON. The save and the reopened
        // page check that the flag was stored.
        configure(designer, "SequenceFlow", "fd").getModel().setValue("defaultflow", true);
        designer.getControl("save").click();
        assertEquals(true, configure(designer(model), "SequenceFlow", "fd").getModel().getValue("defaultflow"));
        // Deploys the repository copy, so the default flag must have passed through the designer's
        // save.
        deploy(ServiceFactory.getService(WorkflowService.class).getRepositoryService().getModel(model.getId()));

        assertEquals("UTA", nodeAfterTheStart(key, held));
        assertEquals("UTD", nodeAfterTheStart(key, newBill()));
    }

    /** The data-convergence rule dialog the flow's page opens. */
    private static FormView ruleDialog(FormView flow) {
        flow.getControl("dataconvergencerule").click();
        // The rule dialog is the flow page's latest shown form, looked up in the session by its
        // page id.
        return (FormView) SessionManager.getCurrent().getView(flow.getShownForms().get(flow.getShownForms().size() - 1).getPageId());
    }

    /**
     * A bill flow whose line f1 to a bill task converts automatically, its data converging by the rule set in the rule dialog
     * (model.number == 'x'); saved, the designer opened on it again.
     */
    private static FormView convergingFlowSavedAndReopened(ModelEntity model) {
        // Both bill tasks use bos_user, and BT2 names bos_user as its source entity. Line f1
        // therefore joins a source bill task to a target bill task.
        save(model, graph(model.getKey(), "汇聚", "bos_user", ",\"orgUnitId\":\"0\"",
                shape("Start", "StartSignalEvent", "", "f0"), shape("f0", "SequenceFlow", "", "BT1"),
                shape("BT1", "BillTask", "\"name\":\"源单\",\"entityNumber\":\"bos_user\"", "f1"), shape("f1", "SequenceFlow", "", "BT2"),
                shape("BT2", "BillTask", "\"name\":\"目标单\",\"entityNumber\":\"bos_user\",\"sourceEntityNumber\":\"bos_user\"", "f2"),
                shape("f2", "SequenceFlow", "", "End"), shape("End", "EndNoneEvent", "")));
        // Opened as a biz-flow model, both here and on reopening.
        FormView designer = designer(model, GraphCodecUtils.MODELTYPE_BIZFLOW);
        FormView flow = configure(designer, "SequenceFlow", "f1");
        // Makes f1 an automatic target-bill conversion with convergence by condition, then sets
        // the rule through its dialog.
        flow.getModel().setValue("relationtype", "botpTargetBills");
        flow.getModel().setValue("conversionmode", "auto");
        flow.getModel().setValue("enabledataconvergence", true);
        flow.getModel().setValue("aggregatetype", "conditionAggregate");
        FormView editor = ruleDialog(flow);
        editor.getModel().setValue("expression", "model.number == 'x'");
        editor.getControl("btnok").click();
        designer.getControl("save").click();
        // Returns a designer on the model reloaded from the repository, so callers see only what
        // the save kept.
        return designer(ServiceFactory.getService(WorkflowService.class).getRepositoryService().getModel(model.getId()),
                GraphCodecUtils.MODELTYPE_BIZFLOW);
    }

    @Test
    void theConvergenceRuleDialogOpensOnTheSavedRuleAndItsOkKeepsIt() {
        FormView designer = convergingFlowSavedAndReopened(model("dcr"));
        FormView flow = configure(designer, "SequenceFlow", "f1");
        FormView editor = ruleDialog(flow);
        // The dialog opens on the saved expression. Its OK writes the expression to the page and
        // to billRelationshipModel.dataConvergenceRule in f1's cell properties.
        assertEquals("model.number == 'x'", editor.getModel().getValue("expression"));
        editor.getControl("btnok").click();
        assertEquals("model.number == 'x'", flow.getModel().getValue("dataconvergencerule"));
        assertEquals("model.number == 'x'", ((Map<?, ?>) BpmnModelUtil.getProperty(ide(designer).getGraphModel().getCellProperties("f1"),
                "billRelationshipModel.dataConvergenceRule")).get("expression"));
    }

    @Test
    void aReopenedAndSavedFlowKeepsItsConditionAggregateAndRuleForTheEngine() {
        ModelEntity model = model("dca");
        FormView designer = convergingFlowSavedAndReopened(model);
        assertEquals("conditionAggregate", configure(designer, "SequenceFlow", "f1").getModel().getValue("aggregatetype"));
        // Saves again from the reopened designer. The deployed BPMN model, read back by process
        // definition id, must still hold the aggregate type and the rule.
        designer.getControl("save").click();

        deploy(ServiceFactory.getService(WorkflowService.class).getRepositoryService().getModel(model.getId()));
        // The process definition is found by fkey equal to the model key.
        Long procDefId = query("select fid from t_wf_procdef where fkey = ?", model.getKey());
        BillRelationshipModel relation = ((SequenceFlow) ServiceFactory.getService(WorkflowService.class).getRepositoryService()
                .getBpmnModel(procDefId, null).getFlowElement("f1")).getBillRelationshipModel();
        assertEquals("conditionAggregate", relation.getAggregateType());
        assertEquals("model.number == 'x'", relation.getDataConvergenceRule().getExpression());
    }
}
