/*
 * Drives the designer, a notify node's configuration and a definition's start-condition page
 * through in-process form views. Conditions are typed into the condition editor and confirmed,
 * then read back from the saved model or the reopened page. For bill flows, the engine's
 * addressing and event triggering then show that only the bill meeting its condition starts.
 * startPage opens the start-condition form for a definition id. opened clicks a field's button and
 * returns the last form shown. setCondition uses opened to write an expression and confirm it.
 */
package kd.bos.workflow.design.plugin;

import static kd.bos.workflow.design.plugin.DesignerScreens.*;
import static kd.bos.host.TestFlows.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.TextEdit;
import kd.bos.host.Launcher;
import kd.bos.host.TestFlows;
import kd.bos.mvc.SessionManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.mvc.form.FormView;
import kd.bos.workflow.bpmn.graph.model.GraphCell;
import kd.bos.workflow.bpmn.model.MessageSendModel;
import kd.bos.workflow.bpmn.model.NotifyTask;
import kd.bos.workflow.design.graph.model.GraphModel;
import kd.bos.workflow.design.util.DesignerModelUtil;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * Rules set in the condition editor: a bill flow's start rows and event condition are kept as rules
 * and start only the bills that meet them; a notify node's message rows keep theirs. The start page,
 * reopened, shows its rows' entity names and its business event's name.
 */
class ConfigureRulesTest {
    /**
     * The repository service is fetched once and used to read saved models and their resources.
     */
    private static final RepositoryService REPOSITORY = ServiceFactory.getService(WorkflowService.class).getRepositoryService();

    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    @Test
    void notifyRowsKeepTheirRulesThroughSaveAndReopen() throws Exception {
        ModelEntity model = model("nr");
        FormView designer = designer(model);
        GraphCell node = insert(designer, "NotifyTask");
        FormView config = configure(designer, "NotifyTask", node.getResourceId());
        // Two message rows are made, each with its own rule (billno R0 or R1) and a receiver.
        for (int row = 0; row < 2; row++) {
            config.getModel().createNewEntryRow("inmsg");
            ((EntryGrid) config.getControl("inmsg")).rowClick(row);
            FormView editor = opened(config, "sv_inmsg_rule");
            editor.getModel().setValue("expression", "model.billno == 'R" + row + "'");
            editor.getControl("btnok").click();
            // The receiver picker returns its choice as a JSON string under "receivers".
            opened(config, "sv_inmsg_receiver").returnDataToParent(Map.of("receivers", "[{\"type\":\"person\",\"value\":\"1\"}]"));
            // Closes the form shown last, so the next row's buttons open fresh dialogs.
            config.getView(config.getShownForms().get(config.getShownForms().size() - 1).getPageId()).close();
        }
        // orgUnitId and bosVersion are written on the process's root cell before saving.
        Map<String, Object> process = ide(designer).getGraphModel().getCellProperties(GraphModel.ROOT_ID);
        process.put("orgUnitId", "0");
        process.put("bosVersion", "2.1.0");
        designer.getControl("save").click();
        // The designer's last message must be of kind success.
        assertEquals("success", designer.getMessages().get(designer.getMessages().size() - 1).getKind(), designer.getMessages().toString());

        ModelEntity saved = REPOSITORY.getModel(model.getId());
        // The saved BPMN resource is parsed back into a model to find the notify node by its
        // resource id.
        NotifyTask task = (NotifyTask) DesignerModelUtil.getBpmnModel(REPOSITORY.getResourceById(saved.getBPMNXMLID()).getData())
                .getMainProcess().getFlowElement(node.getResourceId());
        List<MessageSendModel> messages = task.getInMsg();
        assertEquals(2, messages.size());
        // The row order is kept: index 1 holds R1's rule.
        assertEquals("model.billno == 'R1'", messages.get(1).getRule().getExpression());
        // Reopening the node's configuration from the saved model must show both rules in their
        // rows.
        FormView reopened = configure(designer(saved), "NotifyTask", node.getResourceId());
        assertEquals(2, reopened.getModel().getEntryRowCount("inmsg"));
        assertEquals("model.billno == 'R0'", reopened.getModel().getValue("sv_inmsg_rule", 0));
        assertEquals("model.billno == 'R1'", reopened.getModel().getValue("sv_inmsg_rule", 1));
        ((EntryGrid) reopened.getControl("inmsg")).rowClick(1);
        assertEquals("model.billno == 'R1'", opened(reopened, "sv_inmsg_rule").getModel().getValue("expression"));
    }

    /** The start-condition page of the definition, opened from its form metadata. */
    private static FormView startPage(long procDefId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("wf_bizflowstartupcondition");
        // The page loads its start rows and event condition from this definition id.
        p.setCustomParam("procDefId", procDefId);
        FormView view = new FormView(p);
        view.bindPlugins();
        assertTrue(view.open());
        return view;
    }

    /** The form the field's button opened on the page (the condition editor, the receiver picker). */
    private static FormView opened(FormView page, String field) {
        ((TextEdit) page.getControl(field)).buttonClick();
        // The opened form is found in the current session by the page id of the last shown form.
        return (FormView) SessionManager.getCurrent().getView(page.getShownForms().get(page.getShownForms().size() - 1).getPageId());
    }

    private static void setCondition(FormView page, String field, String expression) {
        FormView editor = opened(page, field);
        editor.getModel().setValue("expression", expression);
        editor.getControl("btnok").click();
    }

    @Test
    void startConditionsComeBackAndStartOnlyTheBillsThatMeetThem() throws Exception {
        String key = "sc" + System.nanoTime();
        String event = "evt" + key;
        String submitBill = newBill();
        String otherBill = newBill();
        // The definition has two start rows on tst_auditbill, for submit and audit, and one event
        // start row for a unique event number.
        TestFlows.deploy(key, "启动条件", "tst_auditbill", ",\"startItems\":[{\"entitynumber\":\"tst_auditbill\",\"operationNumbers\":\"submit\",\"allowstart\":true},"
                + "{\"entitynumber\":\"tst_auditbill\",\"operationNumbers\":\"audit\",\"allowstart\":true}],\"evtStartItems\":[{\"eventNumber\":\"" + event + "\"}]",
                shape("S", "StartSignalEvent", "", "f1"), shape("f1", "SequenceFlow", "", "UT"),
                shape("UT", "UserTask", "\"name\":\"提交\"," + participant(newUser()), "f2"), shape("f2", "SequenceFlow", "", "E"), shape("E", "EndNoneEvent", ""));
        long procDefId = query("select fid from t_wf_procdef where fkey = ?", key);

        FormView page = startPage(procDefId);
        assertEquals(2, page.getModel().getEntryRowCount("startitems"));
        // Row 0, the submit row, accepts only submitBill. Row 1 accepts only otherBill.
        String[] conditions = {"model.billno == 'NO-" + submitBill + "'", "model.billno == 'NO-" + otherBill + "'"};
        for (int row = 0; row < 2; row++) {
            ((EntryGrid) page.getControl("startitems")).rowClick(row);
            setCondition(page, "startupcondition", conditions[row]);
        }
        setCondition(page, "eventcondition", "model.billno == 'NO-" + submitBill + "'");
        page.getControl("confirm").click();
        // a second confirm on the reopened page keeps them
        startPage(procDefId).getControl("confirm").click();

        FormView reopened = startPage(procDefId);
        for (int row = 0; row < 2; row++) {
            assertEquals(conditions[row], reopened.getModel().getValue("startupcondition", row));
        }
        assertEquals("model.billno == 'NO-" + submitBill + "'", reopened.getModel().getValue("eventcondition"));
        ((EntryGrid) reopened.getControl("startitems")).rowClick(1);
        assertEquals(conditions[1], opened(reopened, "startupcondition").getModel().getValue("expression"));
        assertEquals("model.billno == 'NO-" + submitBill + "'", opened(reopened, "eventcondition").getModel().getValue("expression"));

        // the engine's addressing takes the submit row's condition: the bill that meets it finds the flow, the other none
        for (String bill : new String[] {submitBill, otherBill}) {
            // Addressing for the submit operation uses row 0's condition. The submit bill finds
            // the definition and the other bill finds nothing.
            Map<String, Object> found = ServiceFactory.getService(WorkflowService.class).getRuntimeService().findFinalLatestProcessDefinitionByEntityType(
                    BusinessDataServiceHelper.loadSingle(Long.valueOf(bill), "tst_auditbill"), bill, "submit", "tst_auditbill");
            // The cast makes both branches Objects, so the id compares by value with a null
            // expected for the other bill.
            assertEquals(bill.equals(submitBill) ? (Object) procDefId : null, found == null ? null : found.get("id"));
        }
        // the bill event starts only the bill that meets the event condition (bill operations are refused without a licence)
        ServiceFactory.getService(WorkflowService.class).getRuntimeService().tryTriggerProcessByEvent("tst_auditbill",
                new String[] {submitBill, otherBill}, event, new HashMap<>());
        String started = "select fid from t_wf_execution where fbusinesskey = ? and fparentid = 0";
        assertNotNull(runJobsUntil(() -> query(started, submitBill)), "the bill that meets the event condition starts");
        // Waits until the other bill has no timer jobs left, so its missing execution is not just
        // a job that has not run yet.
        runJobsUntil(() -> query("select count(*) from t_wf_timerjob where fbusinesskey = ?", otherBill) == 0L ? Boolean.TRUE : null);
        assertNull(query(started, otherBill), "the other bill does not meet it");
    }

    @Test
    void rowsAndEventShowTheirNamesOnReopening() {
        String key = "scn" + System.nanoTime();
        String event = "evt" + key;
        // The event row in base data gives the page the name it shows for the event number.
        DB.update(DBRoute.basedata, "insert into t_evt_event (fid, fnumber, fname) values (?, ?, ?)",
                new Object[] { System.nanoTime(), event, "单据提交事件" });
        // The second start row is on bos_user, so the two rows show two different entity names.
        deploy(key, "启动条件", "tst_auditbill", ",\"startItems\":[{\"entitynumber\":\"tst_auditbill\",\"operationNumbers\":\"unaudit\",\"allowstart\":true},"
                + "{\"entitynumber\":\"bos_user\",\"operationNumbers\":\"audit\",\"allowstart\":true}],\"evtStartItems\":[{\"eventNumber\":\"" + event + "\"}]",
                shape("S", "StartSignalEvent", "", "f1"), shape("f1", "SequenceFlow", "", "UT"),
                shape("UT", "UserTask", "\"name\":\"提交\"," + participant(newUser()), "f2"), shape("f2", "SequenceFlow", "", "E"), shape("E", "EndNoneEvent", ""));
        long procDefId = query("select fid from t_wf_procdef where fkey = ?", key);
        startPage(procDefId).getControl("confirm").click();

        FormView reopened = startPage(procDefId);
        assertEquals(2, reopened.getModel().getEntryRowCount("startitems"));
        assertEquals("bos_user", reopened.getModel().getValue("entitynumber", 1));
        // The entity names are read from each row's entity when the page is reopened.
        assertEquals("审批测试单", reopened.getModel().getValue("entityname", 0));
        assertEquals("用户", reopened.getModel().getValue("entityname", 1));
        assertEquals("单据提交事件", reopened.getModel().getValue("eventname"));

        // another event picked on the reopened page is kept in its place
        DB.update(DBRoute.basedata, "insert into t_evt_event (fid, fnumber, fname) values (?, ?, ?)",
                new Object[] { System.nanoTime(), event + "a", "单据审核事件" });
        // Picking a second event on the reopened page returns its name and number to the page.
        FormView events = opened(reopened, "eventname");
        events.returnDataToParent(Map.of("name", "单据审核事件", "number", event + "a"));
        events.close();
        reopened.getControl("confirm").click();
        // After confirm, a fresh page shows the newly picked event's name.
        assertEquals("单据审核事件", startPage(procDefId).getModel().getValue("eventname"));
    }

    @Test
    void rowButtonsWithNoRowOpenTheirDialogs() {
        // Id 4242 has no start rows, yet the condition button still opens the rule editor.
        FormView page = startPage(4242L);
        assertEquals(0, page.getModel().getEntryRowCount("startitems"));
        assertEquals("wf_conditionrule_update", opened(page, "startupcondition").getFormShowParameter().getFormId());
        FormView designer = designer(model("nb"));
        FormView config = configure(designer, "NotifyTask", insert(designer, "NotifyTask").getResourceId());
        // A new notify node with no message rows still opens the receiver dialog from its button.
        assertEquals("wf_nodemes_receiver", opened(config, "sv_inmsg_receiver").getFormShowParameter().getFormId());
    }
}
