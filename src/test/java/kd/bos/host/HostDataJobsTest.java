/*
 * Exercises host behaviour through product entry points. It covers discard from a list keeping the
 * other fields, rollback of a failing engine command, an upgrade step that can run twice, and
 * sending through a channel handler. It also runs command-style Launcher.run scripts that open
 * lists, child forms and services. The workflow tests deploy small flows through TestFlows, start
 * them, run jobs until a task row appears, and then query or complete tasks as a chosen user.
 * Where a test switches the request's user id, it resets it to 1 in a finally block, so a failure
 * does not leave the switched user in place.
 */
package kd.bos.host;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.MessageBoxResult;
import kd.bos.id.ID;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.handler.WeixinqyServiceHandler;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.upgrade.EvtJobRecordAddFieldsServiceImpl;

/** Host data behaviours the product's jobs rest on, each through the product code that hit them. */
class HostDataJobsTest {

    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    private static void save(DynamicObject o) {
        SaveServiceHelper.save(new DynamicObject[] {o});
    }

    @Test
    void discardingAModelFromTheListKeepsItsKeyAndType() {
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject("wf_model");
        model.set("name", new OrmLocaleValue("Expenses"));
        model.set("key", "expenses");
        model.set("type", "AuditFlow");
        save(model);
        // Grants the current user a permission item on wf_model before the list opens; the app and
        // item ids are fixed keys.
        DynamicObject perm = BusinessDataServiceHelper.newDynamicObject("perm_userperm");
        perm.set("user", RequestContext.get().getCurrUserId());
        perm.set("appid", "a479ec06000000ac");
        perm.set("entitynumber", "wf_model");
        perm.set("permitemid", "4715a0df000000ac");
        save(perm);

        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId("wf_model");
        ListView view = new ListView(p);
        view.bindPlugins();
        view.open();
        view.clickRow(new ListSelectedRow(model.getPkValue()));
        view.getControl("toolbarap").itemClick("discard", "discard");
        // Discard goes through a confirmation, which is answered Yes here.
        view.answerConfirm("discard", MessageBoxResult.Yes, null);

        // Reloaded from storage: the discard flag must be set, while key, type and the localized
        // name stay as they were saved.
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(model.getPkValue(), "wf_model");
        assertTrue(stored.getBoolean("discard"));
        assertEquals("expenses", stored.getString("key"));
        assertEquals("AuditFlow", stored.getString("type"));
        assertEquals("Expenses", stored.getLocaleString("name").getLocaleValue());
    }

    @Test
    void aFailedEngineCommandLeavesNoWrites() {
        ProcessEngineConfigurationImpl cfg = (ProcessEngineConfigurationImpl) ProcessEngines.getDefaultProcessEngine()
                .getProcessEngineConfiguration();
        long id = ID.genLongId();
        // The save runs inside the engine's command executor, and then the command throws. The
        // exception must reach the caller, and loading the generated id afterwards must find
        // nothing, so the write was rolled back.
        assertThrows(IllegalStateException.class, () -> cfg.getCommandExecutor().execute((Command<Void>) cc -> {
            DynamicObject model = BusinessDataServiceHelper.newDynamicObject("wf_model");
            model.set("id", id);
            model.set("key", "half");
            save(model);
            throw new IllegalStateException("fails after a write");
        }));
        assertNull(BusinessDataServiceHelper.loadSingle(id, "wf_model"));
    }

    @Test
    void theEventJobUpgradeAddsItsColumnsOnceAndAgain() {
        EvtJobRecordAddFieldsServiceImpl upgrade = new EvtJobRecordAddFieldsServiceImpl();
        // Runs twice, so the upgrade step must report success both on the first run and when its
        // columns already exist.
        for (int i = 0; i < 2; i++) {
            Map<String, Object> result = upgrade.beforeExecuteSql("1.0", null, "sys", null);
            assertEquals(Boolean.TRUE, result.get("success"), String.valueOf(result));
        }
    }

    @Test
    void aWorkChatNoticeGoesOutThroughTheGateway() {
        // An enabled channel record matching the handler is stored before sending.
        DynamicObject ch = BusinessDataServiceHelper.newDynamicObject("msg_channel");
        ch.set("id", ID.genLongId());
        ch.set("number", "weixinqy");
        ch.set("name", "weixinqy");
        ch.set("enable", true);
        save(ch);
        long user = ID.genLongId();
        // Links the new user to an open id built as wx- plus the user id, so user 123 gets wx-123.
        DB.update(DBRoute.base, "INSERT INTO t_bas_immapping (FIMTypeID, FUserID, FOpenID) VALUES (?, ?, ?)",
                new Object[] {3, user, "wx-" + user});
        MessageInfo message = new MessageInfo();
        message.setId(ID.genLongId());
        message.setTitle("Leave approved");
        message.setContent("Your leave request was approved");
        message.setUserIds(List.of(user));
        // Requires only that sending finishes without an exception.
        assertDoesNotThrow(() -> new WeixinqyServiceHandler().sendMessage(new MessageContext(), message));
    }

    @Test
    void aListsNewAndEditOpenTheEntitysFormThatTheNextLineFills() throws Exception {
        String number = "r" + ID.genLongId();
        // Each run line is a small script: a target form, then steps such as change:field=value,
        // select:, addrow:, focus: and op:. A child line acts on the form that the previous list
        // operation opened.
        Launcher.run("list wf_role op:new");
        Launcher.run("child wf_role change:number=" + number + " change:name=Role op:save");
        // The saved role's id is read back by number, so the list can select it for edit.
        Object id = DB.query(DBRoute.workflow, "select fid from t_wf_role where fnumber = ?", new Object[] {number},
                rs -> rs.next() ? rs.getLong(1) : null);
        Launcher.run("list wf_role select:" + id + " op:edit");
        Launcher.run("child wf_role change:name=Renamed op:save");
        assertEquals("Renamed", BusinessDataServiceHelper.loadSingle(id, "wf_role").getString("name"));
    }

    @Test
    void aFieldsButtonOpensTheDialogItsPluginListensFor() throws Exception {
        // The button's output must mention the dialog form that the form's plugin listens for.
        assertTrue(Launcher.run("form wf_dynconfscheme {\"entityNumber\":\"bos_user\"} button:condition")
                .contains("wf_conditionrule_update"));
    }

    @Test
    void theStartPrintsTheNextApprovalNodeOfARunningFlow() throws Exception {
        long approver = TestFlows.newUser();
        // The flow runs from start to a user task for user 1, then an audit task for the new
        // approver, then end; the node names are matched later in printed output.
        String key = TestFlows.deploy("hj" + System.nanoTime(), "审批流", "bos_user", "",
                TestFlows.shape("Start", "StartSignalEvent", "", "f0"), TestFlows.shape("f0", "SequenceFlow", "", "UT1"),
                TestFlows.shape("UT1", "UserTask", "\"name\":\"提交\"," + TestFlows.participant(1L), "f1"),
                TestFlows.shape("f1", "SequenceFlow", "", "AT1"),
                TestFlows.shape("AT1", "AuditTask", "\"name\":\"复核\"," + TestFlows.participant(approver), "f2"),
                TestFlows.shape("f2", "SequenceFlow", "", "End"), TestFlows.shape("End", "EndNoneEvent", ""));
        // The flow is started as the approver, whose id also serves as the business key, and the
        // user goes back to 1 even if the signal fails.
        RequestContext.get().setUserId(String.valueOf(approver));
        try {
            TestFlows.signal(key, "bos_user", String.valueOf(approver), "1");
        } finally {
            RequestContext.get().setUserId("1");
        }
        // Jobs run until a task row exists for that business key, so the next-node query sees a
        // running flow.
        assertTrue(TestFlows.runJobsUntil(() -> TestFlows.query("select fid from t_wf_task where fbusinesskey = ?",
                String.valueOf(approver))) != null);
        // The printed next approval node must include the audit task's name.
        String next = Launcher.run("service TaskService getNextUserTaskNode [\"" + approver + "\"]");
        assertTrue(next.contains("复核"), next);
    }

    @Test
    void rightAfterAnApprovalLineTheNextTaskIsInItsApproversListAndTheSameApprovalAgainIsRefused() throws Exception {
        long first = TestFlows.newUser();
        long next = TestFlows.newUser();
        // Both audit tasks offer one Consent decision of approve type, which the complete call
        // names through auditNumber.
        String consent = ",\"decisionOptions\":[{\"number\":\"Consent\",\"name\":\"同意\",\"auditType\":\"approve\"}]";
        String key = TestFlows.deploy("ha" + System.nanoTime(), "审批流", "tst_auditbill", "",
                TestFlows.shape("Start", "StartSignalEvent", "", "f0"), TestFlows.shape("f0", "SequenceFlow", "", "UT1"),
                TestFlows.shape("UT1", "UserTask", "\"name\":\"提交\"," + TestFlows.participant(1L), "f1"),
                TestFlows.shape("f1", "SequenceFlow", "", "AT1"),
                TestFlows.shape("AT1", "AuditTask", "\"name\":\"初审\"," + TestFlows.participant(first) + consent, "f2"),
                TestFlows.shape("f2", "SequenceFlow", "", "AT2"),
                TestFlows.shape("AT2", "AuditTask", "\"name\":\"复核\"," + TestFlows.participant(next) + consent, "f3"),
                TestFlows.shape("f3", "SequenceFlow", "", "End"), TestFlows.shape("End", "EndNoneEvent", ""));
        String bill = TestFlows.newBill();
        TestFlows.signal(key, "tst_auditbill", bill, "1");
        // Waits for the first audit task, AT1, of this bill and takes its id.
        Long taskId = TestFlows.runJobsUntil(() -> TestFlows.query(
                "select fid from t_wf_task where fbusinesskey = ? and ftaskdefid = 'AT1'", bill));
        String approve = "service TaskService complete [" + taskId + "," + first + ",{\"auditNumber\":\"Consent\"}]";
        try {
            RequestContext.get().setUserId(String.valueOf(first));
            Launcher.run(approve);
            // The same approval sent again right after the first must be refused.
            assertThrows(Exception.class, () -> Launcher.run(approve));
            RequestContext.get().setUserId(String.valueOf(next));
            // As the next approver, the to-handle list must already contain the second audit task,
            // and the grouped count must be 1.
            String list = Launcher.run("api kd.bos.workflow.api.GetToHandleTasksByUserIdApiService {\"start\":\"1\",\"limit\":\"10\"}");
            assertTrue(list.contains("复核"), list);
            assertEquals("1", Launcher.run("service TaskService getToHandelGroupByCount []"));
        } finally {
            RequestContext.get().setUserId("1");
        }
        // Exactly one history row for the completed task must have an end time.
        assertEquals(1L, TestFlows.query("select count(*) from t_wf_hitaskinst where fid = ? and fendtime is not null", taskId));
    }

    @Test
    void rowsAddedToAnEntryAndAFocusedRowTakeTheirValues() throws Exception {
        String number = "rows" + ID.genLongId();
        Launcher.run("list evt_event op:new");
        // Two rows are added, and focus:config:0 goes back to the first row before its name is
        // set. So the second row keeps an empty name, which gives amount/Amount and payer/.
        Launcher.run("child evt_event change:type=custom change:number=" + number + " change:name=Rows addrow:config"
                + " change:confignumber=amount addrow:config change:confignumber=payer focus:config:0 change:configname=Amount op:save");
        DynamicObject event = BusinessDataServiceHelper.loadSingle("evt_event", "id,config.confignumber,config.configname",
                new QFilter[] {new QFilter("number", "=", number)});
        // Each row is joined as number/name in entry order, so one list comparison checks them
        // all.
        List<String> rows = event.getDynamicObjectCollection("config").stream()
                .map(r -> r.getString("confignumber") + "/" + r.getString("configname")).toList();
        assertEquals(List.of("amount/Amount", "payer/"), rows);
    }

    @Test
    void theCardTemplateTakesLinesOnceABillIsChosenIsPickedForTheUserBillSavedWithThreeLinesAndEnabled() throws Exception {
        String number = "card" + ID.genLongId();
        Launcher.run("list wf_mbillsummary_cfg op:new");
        // Clicking the template picker here must answer with the prompt text.
        assertTrue(Launcher.run("child wf_mbillsummary_cfg change:number=" + number + " change:name=Card addrow:entryentity"
                + " change:billtype=bos_user click:summarytpl").contains("请先选择单据。"));
        // The chooser page must list the card template among its rows.
        assertTrue(Launcher.run("child wf_choosebillsummary rows").contains("\"number\":\"bpm_billrelation_cardtpl\""));
        // back returns to the parent and closes the chooser with the picked template. Three
        // display lines are then added and the form is saved.
        Launcher.run("back closechild:{\"formnumber\":\"bpm_billrelation_cardtpl\",\"formname\":\"Card\"} addrow:entryentity"
                + " change:showcontent=No:{number} addrow:entryentity change:showcontent=Name:{name} addrow:entryentity"
                + " change:showcontent=Phone:{phone} op:save");
        Object id = DB.query(DBRoute.workflow, "select fid from t_wf_mbillsummarycfg where fnumber = ?", new Object[] {number},
                rs -> rs.next() ? rs.getLong(1) : null);
        // Enable runs from the list before the row is reopened for editing.
        Launcher.run("list wf_mbillsummary_cfg select:" + id + " op:enable");
        Launcher.run("list wf_mbillsummary_cfg select:" + id + " op:edit");
        // Reads scene, enable, and the first and third display lines from the reopened form; the
        // scene is expected to be the card summary, and enable must be true.
        String shown = Launcher.run("child wf_mbillsummary_cfg value:scene value:enable value:showcontent:0 value:showcontent:2");
        assertTrue(shown.contains("{\"scene\":\"billRelationCardSummary\",\"enable\":true,\"showcontent:0\":\"No:{number}\","
                + "\"showcontent:2\":\"Phone:{phone}\"}"), shown);
    }
}
