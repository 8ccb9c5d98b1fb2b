/*
 * Tests the to-do list over wf_task. The first test saves two displayed, active tasks under one
 * bill number, each with a displayed participant row, one for the current user and one for another
 * id. With the list filtered to that bill number, only the current user's task must appear. The
 * second test starts an audit flow for a new approver and waits for the engine task UT2. It then
 * switches the request user to the approver, clicks that task's row, and checks that three buttons
 * are enabled, restoring user "1" at the end.
 */
package kd.bos.workflow.taskcenter.plugin.data;

import static kd.bos.host.TestFlows.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.host.Launcher;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.taskcenter.plugin.udlayout.ApprovalPageUDPluginTest;

/** The task centre's to-do list: the current user's shown tasks. */
class WorkflowTCToHandlePluginTest {
    /**
     * Random bill number shared by both tasks of the first test, so the list filter sees only
     * those two.
     */
    private static final String BILLNO = "TD" + UUID.randomUUID().toString().replace("-", "").substring(0, 8);

    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    /**
     * Saves a task and then its participant link; the task must be saved first so its key can go
     * into taskId. Both rows are displayed, the task is active and the composite task id is 0, so
     * only the user id tells the two saved tasks apart.
     */
    private static void task(String name, long userId) {
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("wf_task");
        task.set("name", new OrmLocaleValue(name));
        task.set("billNo", BILLNO);
        task.set("display", true);
        task.set("active", true);
        task.set("createDate", new Date());
        SaveServiceHelper.save(new DynamicObject[] {task});
        DynamicObject p = BusinessDataServiceHelper.newDynamicObject("wf_participant");
        p.set("taskId", task.getPkValue());
        p.set("userId", userId);
        p.set("compositeTaskId", 0L);
        p.set("display", true);
        p.set("createDate", new Date());
        SaveServiceHelper.save(new DynamicObject[] {p});
    }

    @Test
    void loadingListsTheTasksOfTheCurrentUserOnly() {
        task("Approve leave", RequestContext.get().getCurrUserId());
        // Current user id plus one is a different user, so this task must be left out.
        task("Someone else's", RequestContext.get().getCurrUserId() + 1);

        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId("wf_task");
        p.getListFilterParameter().getQFilters().add(new QFilter("billno", "=", BILLNO));
        ListView view = new ListView(p);
        view.bindPlugins();
        assertTrue(view.open());

        // First page of up to 20 rows; exactly one row, the current user's, is expected.
        DynamicObjectCollection rows = view.loadData(0, 20);
        assertEquals(1, rows.size());
        assertEquals("Approve leave", rows.get(0).getString("name"));
    }

    @Test
    void clickingALiveEngineTaskEnablesBatchApprovalCirculationAndTheFlowchart() throws InterruptedException {
        long approver = newUser();
        Long procInstId = ApprovalPageUDPluginTest.startAuditFlow(approver);
        // runJobsUntil drives background jobs until the query finds the task of definition UT2 for
        // this process instance.
        Long taskId = runJobsUntil(() -> query("select fid from t_wf_task where fprocinstid = ? and ftaskdefid = 'UT2'", procInstId));
        assertNotNull(taskId);
        // The list reads its user from the request context, so the approver is set here. The
        // finally block puts user "1" back even when an assertion fails, so later tests run as the
        // default user.
        RequestContext.get().setUserId(String.valueOf(approver));
        try {
            ListShowParameter p = new ListShowParameter();
            p.setFormId("bos_list");
            p.setBillFormId("wf_task");
            ListView view = new ListView(p);
            view.bindPlugins();
            assertTrue(view.open());
            // The row is clicked by the engine task's key without a list filter; the button states
            // come from that click.
            view.clickRow(new ListSelectedRow(taskId));
            for (String button : new String[] {"btnbatchapprove", "btncirculated", "btnflowgraph"}) {
                // The button key is the assertion message, so a failure names the button that
                // stayed disabled.
                assertTrue(view.getControl(button).isEnable(), button);
            }
        } finally {
            RequestContext.get().setUserId("1");
        }
    }
}
