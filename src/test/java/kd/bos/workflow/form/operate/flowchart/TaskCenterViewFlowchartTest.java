/*
 * Exercises the list operation that opens a process chart from task rows. The helper opens
 * bos_list over a given entity, selects the given rows and invokes viewflowchart. The test saves
 * one wf_task row and one wf_hitaskinst row with the same process instance id and checks that
 * exactly one form is shown for each. It then runs the operation with no selection and expects a
 * tip message and no form.
 */
package kd.bos.workflow.form.operate.flowchart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Launcher;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** "View flowchart" on a task-centre list row opens the chart of the row's process instance; without a row it asks for one. */
class TaskCenterViewFlowchartTest {

    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    /** The list of the entity as the task centre opens it, with the rows selected, after its view-flowchart operation. */
    private static ListView viewFlowchart(String billFormId, Object... rowIds) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId(billFormId);
        ListView view = new ListView(p);
        // Plugins are bound before open() so that the list's plugins handle the operation invoked
        // afterwards.
        view.bindPlugins();
        assertTrue(view.open());
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        // With no ids given, the selection stays empty, which is the no-row case.
        for (Object id : rowIds) {
            rows.add(new ListSelectedRow(id));
        }
        view.setSelectedRows(rows);
        view.invokeOperation("viewflowchart");
        return view;
    }

    @Test
    void aToHandleAndAHandledTaskRowShowTheirProcessInstance() {
        // A nanoTime value is unlikely to equal any stored instance id, so the parameter checked
        // below can only come from these rows.
        long procInstId = System.nanoTime();
        for (String entity : new String[] {"wf_task", "wf_hitaskinst"}) {
            DynamicObject task = BusinessDataServiceHelper.newDynamicObject(entity);
            task.set("processInstanceId", procInstId);
            task.set("createDate", new Date());
            SaveServiceHelper.save(new DynamicObject[] {task});
            ListView view = viewFlowchart(entity, task.getPkValue());
            // The list's messages are the failure text, so a refused operation shows its reason.
            assertEquals(1, view.getShownForms().size(), view.getMessages().toString());
            FormShowParameter shown = view.getShownForms().get(0);
            assertEquals("wf_viewflowchart", shown.getFormId());
            // The process instance id reaches the chart form as a string custom parameter, hence
            // String.valueOf.
            assertEquals(String.valueOf(procInstId), shown.getCustomParam("procInstId"));
        }

        // No row ids: the operation must open nothing and answer with a tip.
        ListView none = viewFlowchart("wf_task");
        assertTrue(none.getShownForms().isEmpty());
        assertEquals("tip", none.getMessages().get(0).getKind());
    }
}
