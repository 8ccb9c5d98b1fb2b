/*
 * Deploys a process with one audit task, lets the approver transfer that task in the ordinary way,
 * and logs a coordination hand-off by a second user directly in t_wf_taskhandlelog. It then checks
 * that TaskHandleRecordsHelper, built for the task's group number, counts only that logged
 * hand-off as a user's coordination transfer.
 */
package kd.bos.workflow.engine.impl.flowchart;

import static kd.bos.host.TestFlows.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Launcher;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;

class TaskHandleRecordsHelperTest {

    /** Of a group's hand-offs, a coordinator's handing on of her coordination counts, the approver's own transfer does not. */
    @Test
    void aUsersCoordinationHandOffsLeaveOutHerOrdinaryTransfers() throws InterruptedException {
        Launcher.boot();
        // Four new users with separate roles: approver is the audit task's participant, receiver
        // takes her transfer, and coordinator hands the coordination on to next.
        long approver = newUser(), coordinator = newUser(), next = newUser(), receiver = newUser();
        String key = deploy("hr" + System.nanoTime(), "移交", "bos_user", "", shape("Start", "StartSignalEvent", "", "f0"),
                shape("f0", "SequenceFlow", "", "AT1"), shape("AT1", "AuditTask", "\"name\":\"审批\"," + participant(approver)
                        + ",\"decisionOptions\":[{\"number\":\"Consent\",\"name\":\"同意\",\"auditType\":\"approve\"}]", "f1"),
                shape("f1", "SequenceFlow", "", "End"), shape("End", "EndNoneEvent", ""));
        String bill = String.valueOf(newUser());
        signal(key, "bos_user", bill, "1");
        // Runs jobs until the started process has a task for this business key, and returns that
        // task's id.
        Long taskId = runJobsUntil(() -> query("select t.fid from t_wf_task t join t_wf_execution e on e.fid = t.fprocinstid where e.fbusinesskey = ?", bill));
        // taskTransfer acts as the request's user, so the user is switched to the approver and set
        // back to 1 in finally, even if the transfer fails.
        RequestContext.get().setUserId(String.valueOf(approver));
        try {
            ProcessEngines.getDefaultProcessEngine().getTaskService().taskTransfer(taskId, receiver, new LocaleString("请处理"), false, approver, false);
        } finally {
            RequestContext.get().setUserId("1");
        }
        // a coordinator's handing on of her coordination, logged as the coordination request does
        DB.update(DBRoute.workflow, "insert into t_wf_taskhandlelog (fid, ftaskid, ftype, fscenes, fownerid, fassigneeid) values (?, ?, 'transfer', 'coordinateTask', ?, ?)",
                new Object[] {System.nanoTime(), taskId, coordinator, next});
        // a historic task kept without a group number (a text column)
        SaveServiceHelper.save(new DynamicObject[] {BusinessDataServiceHelper.newDynamicObject("wf_hitaskinst")});
        // The group is read from the historic row that has the same id as the running task.
        Long group = query("select fgroupnumber from t_wf_hitaskinst where fid = ?", taskId);
        TaskHandleRecordsHelper helper = new TaskHandleRecordsHelper(group);
        ((ProcessEngineConfigurationImpl) ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration()).getCommandExecutor().execute(cc -> {
            assertEquals(0, helper.getUserCoordinateTransferRecord(approver).size(), "her own transfer is no coordination hand-off");
            assertEquals(1, helper.getUserCoordinateTransferRecord(coordinator).size());
            return null;
        });
    }
}
