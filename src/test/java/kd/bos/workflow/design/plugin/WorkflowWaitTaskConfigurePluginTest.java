/*
 * Tests the wait-task page and how the engine treats the wait set on it. One test drives the
 * page's fields and condition callback and reads them back from the graph model. The others build
 * a start, wait, audit, end flow, set the wait on its page, then save, deploy and start it on a
 * new bill with the engine clock at T0. They move that clock and run timer and async jobs to see
 * when the instance reaches AT1. The clock is shared static state: startWaiting and wentOnAt set
 * it, and the after-each hook resets it.
 */
package kd.bos.workflow.design.plugin;

import static kd.bos.host.TestFlows.*;
import static kd.bos.workflow.design.plugin.DesignerScreens.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.host.Launcher;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.bpmn.graph.model.GraphCell;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.impl.asyncexecutor.schedule.AcquireTimerJobsTask;
import kd.bos.workflow.engine.impl.cfg.Clock;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * The wait-task panel: the wait type decides what is shown; duration and condition are stored on the node. A wait node set
 * on it waits as set: a delay until its timer is due, a condition wait until its condition holds at a due time, an event
 * wait until a broadcast of the event.
 */
class WorkflowWaitTaskConfigurePluginTest {

    /**
     * Entity every flow runs on. The condition test updates its table, t_tst_auditbill, directly.
     */
    private static final String BILL = "tst_auditbill";

    /** The engine's clock, fixed a day back so that a wait's due time falls between it and now. */
    private static Clock CLOCK;
    /**
     * One day (86,400,000 ms) before class load. Due times are asserted as T0 plus minutes; for
     * example, a 30-minute delay is due at T0 + 1,800,000 ms.
     */
    private static final long T0 = System.currentTimeMillis() - 86_400_000L;

    @BeforeAll
    static void boot() {
        Launcher.boot();
        // Keeps the engine configuration's clock, so tests can set the engine's current time and
        // reset it.
        CLOCK = ((ProcessEngineConfigurationImpl) ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration()).getClock();
    }

    @AfterEach
    void realTime() {
        // Puts the clock back to real time, so a fixed T0 does not carry into the next test.
        CLOCK.reset();
    }

    @Test
    void waitTypeDurationAndConditionAreKept() {
        FormView designer = designer(model("wt"));
        GraphCell wait = insert(designer, "WaitTask");
        FormView config = configure(designer, "WaitTask", wait.getResourceId());
        assertEquals("wf_waittask", config.getFormShowParameter().getFormId());
        assertTrue(config.getMessages().isEmpty(), config.getMessages().toString());

        // The delay type shows the duration panel and hides the condition field; the timing type
        // shows the condition field.
        config.getModel().setValue("type", "delay");
        assertTrue(config.getControl("waitdurationpanel").isVisible());
        assertFalse(config.getControl("condition").isVisible());
        config.getModel().setValue("type", "timing");
        assertTrue(config.getControl("condition").isVisible());
        config.getModel().setValue("duration", 30);
        // The duration 30 reaches the graph model as the string "30".
        assertEquals("30", ide(designer).getGraphModel().getProperty(wait.getResourceId(), "WaitTask", "duration"));

        Map<String, Object> rule = new HashMap<>();
        rule.put("showtext", "金额 > 100");
        rule.put("expression", "amount > 100");
        // The callback is called directly with a rule map. The field then shows the showtext,
        // while the node stores the whole map.
        plugin(config, WorkflowWaitTaskConfigurePlugin.class).closedCallBack(new ClosedCallBackEvent(config, "condition", rule));
        assertEquals("金额 > 100", String.valueOf(config.getModel().getValue("condition")));
        assertEquals(rule, ide(designer).getGraphModel().getProperty(wait.getResourceId(), "WaitTask", "condition"));
    }

    /**
     * Start - wait WT1, set on its page in the designer of the model type - AT1 - end, saved from the designer, deployed and
     * started on the bill at the clock's T0; the instance.
     */
    private static Long startWaiting(String modelType, String bill, Consumer<FormView> waitPage) throws InterruptedException {
        // The key is unique for each call. WT1 carries the bill entity, and AT1 gets a participant
        // from a fresh user.
        String key = "wf" + System.nanoTime();
        ModelEntity model = save(model(key, "等待", BILL), graph(key, "等待", BILL, ",\"orgUnitId\":\"0\"",
                shape("Start", "StartSignalEvent", "", "f0"), shape("f0", "SequenceFlow", "", "WT1"),
                shape("WT1", "WaitTask", "\"name\":\"等待\",\"entityNumber\":\"" + BILL + "\"", "f1"), shape("f1", "SequenceFlow", "", "AT1"),
                shape("AT1", "AuditTask", "\"name\":\"审批\"," + participant(newUser()), "f2"), shape("f2", "SequenceFlow", "", "End"),
                shape("End", "EndNoneEvent", "")));
        FormView designer = designer(model, modelType);
        // The caller's consumer sets the wait on WT1's page before the designer saves, so the
        // deployed model holds those settings.
        waitPage.accept(configure(designer, "WaitTask", "WT1"));
        designer.getControl("save").click();
        // The designer's last message must be a success; the full message list is the failure
        // text.
        assertEquals("success", designer.getMessages().get(designer.getMessages().size() - 1).getKind(), designer.getMessages().toString());
        deploy(ServiceFactory.getService(WorkflowService.class).getRepositoryService().getModel(model.getId()));
        // The clock is set to T0 before the signal, so the wait's due time is counted from T0.
        CLOCK.setCurrentTime(new Date(T0));
        signal(key, BILL, bill, "1");
        Long procInstId = query("select fid from t_wf_execution where fbusinesskey = ? and fparentid = 0", bill);
        // Drains all pending jobs, then requires an execution on WT1, so the instance is parked at
        // the wait when this returns.
        runJobsUntil(() -> pendingJobs(procInstId) == 0);
        assertNotNull(query("select fid from t_wf_execution where fprocinstid = ? and factivityid = 'WT1'", procInstId));
        return procInstId;
    }

    private static long pendingJobs(Long procInstId) {
        // Counts the instance's job records that are not in state completed.
        return query("select count(*) from t_wf_jobrecord where fprocessinstanceid = ? and fstate <> 'completed'", procInstId);
    }

    /** The scheduled timer task runs at T0 plus the minutes; whether the instance went on past the wait to AT1. */
    private static boolean wentOnAt(long minutes, Long procInstId) throws InterruptedException {
        // Sets the clock to T0 plus the minutes; for example, 29 gives T0 + 1,740,000 ms. It then
        // acquires due timer jobs and drains the rest. A task row for AT1 means the wait has
        // ended.
        CLOCK.setCurrentTime(new Date(T0 + minutes * 60_000L));
        new AcquireTimerJobsTask().execute(RequestContext.get(), new HashMap<>());
        runJobsUntil(() -> pendingJobs(procInstId) == 0);
        return query("select fid from t_wf_task where fprocinstid = ? and ftaskdefid = 'AT1'", procInstId) != null;
    }

    private static Date timerDue(Long procInstId) {
        // Due date of the instance's timer job, converted from the SQL timestamp, or null when no
        // timer job exists.
        return DB.query(DBRoute.workflow, "select fduedate from t_wf_timerjob where fprocessinstanceid = ?", new Object[] {procInstId},
                rs -> rs.next() ? new Date(rs.getTimestamp(1).getTime()) : null);
    }

    @Test
    void aDelaySetOnThePageGoesOnOnceItsTimerIsDueAndNotBefore() throws InterruptedException {
        Long procInstId = startWaiting(GraphCodecUtils.MODELTYPE_WORKFLOW, newBill(), page -> {
            page.getModel().setValue("type", "delay");
            page.getModel().setValue("duration", 30);
        });
        // A 30-minute delay is due at T0 + 1,800,000 ms. At minute 29 the instance still waits,
        // and at minute 30 it goes on.
        assertEquals(new Date(T0 + 30 * 60_000L), timerDue(procInstId));
        assertFalse(wentOnAt(29, procInstId));
        assertTrue(wentOnAt(30, procInstId));
    }

    @Test
    void aDelayInHoursIsDueThoseHoursLaterAndAnEmptiedOneGoesOnAtOnce() throws InterruptedException {
        Long procInstId = startWaiting(GraphCodecUtils.MODELTYPE_WORKFLOW, newBill(), page -> {
            page.getModel().setValue("type", "delay");
            page.getModel().setValue("duration", "2h");
        });
        // The duration "2h" is due at T0 + 2 × 3,600,000 = T0 + 7,200,000 ms.
        assertEquals(new Date(T0 + 2 * 3_600_000L), timerDue(procInstId));
        Long emptied = startWaiting(GraphCodecUtils.MODELTYPE_WORKFLOW, newBill(), page -> {
            page.getModel().setValue("type", "delay");
            page.getModel().setValue("duration", "2h");
            // Clearing the duration after setting it leaves no delay, so the instance goes on with
            // the clock still at T0.
            page.getModel().setValue("duration", null);
        });
        assertTrue(wentOnAt(0, emptied));
    }

    @Test
    void aConditionWaitGoesOnAtADueTimeWhereItsConditionHoldsAndWaitsAgainWhereNot() throws InterruptedException {
        String bill = newBill();
        Long procInstId = startWaiting(GraphCodecUtils.MODELTYPE_WORKFLOW, bill, page -> {
            page.getModel().setValue("type", "timing");
            page.getModel().setValue("duration", 10);
            page.getControl("condition").click();
            FormView editor = (FormView) SessionManager.getCurrent().getView(page.getShownForms().get(page.getShownForms().size() - 1).getPageId());
            editor.getModel().setValue("expression", "model.billstatus == 'C'");
            editor.getControl("btnok").click();
        });
        // At minute 10 the bill is not yet in status C, so the wait sets a new due time 10 minutes
        // later, at T0 + 1,200,000 ms.
        assertFalse(wentOnAt(10, procInstId), "the bill is not audited yet");
        assertEquals(new Date(T0 + 20 * 60_000L), timerDue(procInstId), "it waits again");
        // Writes status C straight to the table, using the bill id string parsed as a Long, so
        // that the minute-20 check finds the condition true.
        DB.update(DBRoute.basedata, "update t_tst_auditbill set fbillstatus = 'C' where fid = ?", new Object[] {Long.valueOf(bill)});
        assertTrue(wentOnAt(20, procInstId));
    }

    @Test
    void anEventWaitSetOnThePageGoesOnWhenABroadcastSendsTheEvent() throws InterruptedException {
        String event = "evt" + System.nanoTime();
        // This flow is opened as a biz-flow model. The event number is unique per run, so only the
        // broadcast deployed below sends it.
        Long procInstId = startWaiting(GraphCodecUtils.MODELTYPE_BIZFLOW, newBill(), page -> {
            page.getModel().setValue("type", "event");
            page.getModel().setValue("eventtype", "bizEvent");
            plugin(page, WorkflowWaitTaskConfigurePlugin.class).closedCallBack(new ClosedCallBackEvent(page, "eventname", Map.of("number", event, "name", "已审核")));
        });
        // Sixty minutes of clock time alone do not end an event wait.
        assertFalse(wentOnAt(60, procInstId));
        // A second process whose broadcast node sends the event. Starting it on another bill must
        // move the waiting instance on to AT1.
        String broadcast = deploy("bc" + System.nanoTime(), "广播", BILL, "", shape("Start", "StartSignalEvent", "", "f0"),
                shape("f0", "SequenceFlow", "", "BC1"), shape("BC1", "BroadcastTask", "\"name\":\"广播\",\"event\":\"" + event + "\"", "f1"),
                shape("f1", "SequenceFlow", "", "End"), shape("End", "EndNoneEvent", ""));
        signal(broadcast, BILL, newBill(), "1");
        assertNotNull(runJobsUntil(() -> query("select fid from t_wf_task where fprocinstid = ? and ftaskdefid = 'AT1'", procInstId)));
    }

    @Test
    void aDelayOfOneAndAHalfHoursIsDueNinetyMinutesLater() throws InterruptedException {
        Long procInstId = startWaiting(GraphCodecUtils.MODELTYPE_WORKFLOW, newBill(), page -> {
            page.getModel().setValue("type", "delay");
            page.getModel().setValue("duration", "1.5h");
        });
        // The duration "1.5h" is due at T0 + 90 × 60,000 = T0 + 5,400,000 ms.
        assertEquals(new Date(T0 + 90 * 60_000L), timerDue(procInstId));
    }
}
