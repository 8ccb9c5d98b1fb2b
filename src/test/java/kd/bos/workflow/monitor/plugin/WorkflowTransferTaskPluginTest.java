/*
 * Exercises the wf_transfertask dialog, which hands a running task to another user. Confirming
 * without a receiver shows a tip and keeps the dialog open, both with no entrance and with the
 * wf_taskmonitoring entrance. Confirming with touser set closes the dialog, returns data and adds
 * the receiver as a participant of the task. The same transfer is also reached from the transfer
 * item of the wf_execution list after a permission row is saved. The message centre's to-handle
 * counts are checked after a dialog transfer and after a direct taskTransferNew call made as the
 * approver. Each task comes from runningTask, which deploys and starts a fresh flow.
 */
package kd.bos.workflow.monitor.plugin;

import static kd.bos.host.TestFlows.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.host.Launcher;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.message.service.MessageCenterService;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/** The reset-participant dialog: without a receiver it refuses; with one it hands the task over and closes, also from the instance list. */
class WorkflowTransferTaskPluginTest {
    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    /** Starts a two-step audit flow and returns the id of the task waiting at its second step. */
    private static long runningTask(long approver) throws InterruptedException {
        // Both user tasks have the approver as participant, and the time-based key means each call
        // deploys its own process.
        String key = deploy("wtt" + System.nanoTime(), "审批流", "tst_auditbill", "", shape("Start", "StartSignalEvent", "\"name\":\"开始\"", "f1"),
                shape("f1", "SequenceFlow", "", "UT1"), shape("UT1", "UserTask", "\"name\":\"提交\"," + participant(approver), "f2"),
                shape("f2", "SequenceFlow", "", "UT2"), shape("UT2", "UserTask", "\"name\":\"审批\"," + participant(approver), "f3"),
                shape("f3", "SequenceFlow", "", "End"), shape("End", "EndNoneEvent", ""));
        // The new bill's id becomes the business key used below to find the instance.
        String billId = newBill();
        signal(key, "tst_auditbill", billId, RequestContext.get().getUserId());
        // Only the bill's execution row with fparentid 0 is taken as the process instance.
        Long procInstId = query("select fid from t_wf_execution where fbusinesskey = ? and fparentid = 0", billId);
        // The UT2 task row appears only after the flow has passed UT1, so jobs are run until the
        // query finds it.
        Long taskId = runJobsUntil(() -> query("select fid from t_wf_task where fprocinstid = ? and ftaskdefid = 'UT2'", procInstId));
        assertNotNull(taskId);
        return taskId;
    }

    /**
     * taskId is passed as a string parameter, and entrance is passed as given, including null.
     */
    private static FormView open(String taskId, String entrance) {
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId("wf_transfertask");
        p.setCustomParam("taskId", taskId);
        p.setCustomParam("entrance", entrance);
        FormView view = new FormView(p);
        view.bindPlugins();
        assertTrue(view.open());
        return view;
    }

    @Test
    void confirmWithoutReceiverOrRightIsRefused() {
        // No receiver is set, so confirm must stop with a tip and leave the dialog open.
        FormView view = open("1", null);
        view.getControl("confirmbtn").click();
        assertEquals("tip", view.getMessages().get(0).getKind());
        assertFalse(view.isClosed());

        // The same refusal is expected when the dialog is entered from task monitoring.
        FormView monitored = open("1", "wf_taskmonitoring");
        monitored.getControl("confirmbtn").click();
        assertEquals("tip", monitored.getMessages().get(0).getKind());
        assertFalse(monitored.isClosed());
    }

    @Test
    void confirmHandsTheTaskToTheChosenUser() throws InterruptedException {
        long approver = newUser();
        long other = newUser();
        long taskId = runningTask(approver);
        FormView view = open(String.valueOf(taskId), null);
        view.getModel().setValue("suggestion", new LocaleString("请处理"));
        view.getModel().setValue("subscribe", Boolean.FALSE);
        // touser takes the receiver's user id as a string.
        view.getModel().setValue("touser", String.valueOf(other));

        view.getControl("confirmbtn").click();
        assertTrue(view.isClosed());
        // Only the presence of return data is checked, not its content.
        assertNotNull(view.getReturnData());
        // The transfer is confirmed by a participant-type row in t_wf_participant that links the
        // task to the receiver.
        assertEquals(taskId, query("select ftaskid from t_wf_participant where ftaskid = ? and fuserid = ? and ftype = 'participant'",
                taskId, other));
    }

    @Test
    void transferFromTheInstanceListHandsTheInstancesTaskOver() throws InterruptedException {
        long approver = newUser();
        long other = newUser();
        long taskId = runningTask(approver);
        // The list rows are process instances, so the task's instance id is the row selected.
        Long procInstId = query("select fprocinstid from t_wf_task where fid = ?", taskId);
        // A perm_userperm row for the current user on wf_execution with the shown app and
        // permission item is saved before the list opens.
        DynamicObject perm = BusinessDataServiceHelper.newDynamicObject("perm_userperm");
        perm.set("user", BusinessDataServiceHelper.loadSingle(Long.valueOf(RequestContext.get().getUserId()), "bos_user"));
        perm.set("appid", "a479ec06000000ac");
        perm.set("entitynumber", "wf_execution");
        perm.set("permitemid", "/AGOO46A0IE8");
        SaveServiceHelper.save(new DynamicObject[] {perm});

        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId("wf_execution");
        ListView list = new ListView(p);
        list.bindPlugins();
        assertTrue(list.open());
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(procInstId));
        list.setSelectedRows(rows);
        list.getControl("toolbarap").itemClick("transfer", "transfer");

        // The transfer item shows the dialog; its view is fetched from the session by page id.
        FormView dialog = (FormView) SessionManager.getCurrent().getView(list.getShownForms().get(0).getPageId());
        dialog.getModel().setValue("touser", String.valueOf(other));
        dialog.getControl("confirmbtn").click();
        assertTrue(dialog.isClosed());
        assertEquals(taskId, query("select ftaskid from t_wf_participant where ftaskid = ? and fuserid = ? and ftype = 'participant'",
                taskId, other));
    }

    /** After the administrator's transfer and after the user's own, the receiver's to-handle count holds the task and the giver's not. */
    @Test
    void transferredTaskCountsForItsReceiver() throws InterruptedException {
        // This ServiceFactory is the workflow one imported above, looked up by service class.
        MessageCenterService mc = ServiceFactory.getService(MessageCenterService.class);
        long approver = newUser();
        long byAdmin = newUser();
        FormView view = open(String.valueOf(runningTask(approver)), null);
        view.getModel().setValue("touser", String.valueOf(byAdmin));
        view.getControl("confirmbtn").click();
        // After the dialog transfer the approver must have no to-handle task and the receiver
        // exactly one; both are fresh users, so this task is the only one counted.
        assertEquals(0L, mc.getTohandleTaskCountByType(String.valueOf(approver), "toHandle"));
        assertEquals(1L, mc.getTohandleTaskCountByType(String.valueOf(byAdmin), "toHandle"));

        long byUser = newUser();
        long taskId = runningTask(approver);
        // taskTransferNew acts as the current user, so the user id is switched to the approver for
        // the call and reset to 1 in finally, even if the call throws.
        RequestContext.get().setUserId(String.valueOf(approver));
        try {
            ServiceFactory.getService(WorkflowService.class).taskTransferNew(taskId, byUser, "请处理", Boolean.FALSE);
        } finally {
            RequestContext.get().setUserId("1");
        }
        // The same counts are expected after the approver's own transfer.
        assertEquals(0L, mc.getTohandleTaskCountByType(String.valueOf(approver), "toHandle"));
        assertEquals(1L, mc.getTohandleTaskCountByType(String.valueOf(byUser), "toHandle"));
    }
}
