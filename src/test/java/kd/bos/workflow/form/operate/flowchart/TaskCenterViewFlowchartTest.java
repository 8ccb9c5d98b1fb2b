package kd.bos.workflow.form.operate.flowchart;

import static org.junit.jupiter.api.Assertions.assertEquals;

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

/** "View flowchart" on a task-centre list row opens the chart of the row's process instance. */
class TaskCenterViewFlowchartTest {

    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    private static FormShowParameter viewFlowchart(String billFormId, Object rowId) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId(billFormId);
        ListView view = new ListView(p);
        view.open();
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(rowId));
        view.setSelectedRows(rows);
        new AbstractViewFlowchart().showFlowchart(view);
        assertEquals(1, view.getShownForms().size(), view.getMessages().toString());
        return view.getShownForms().get(0);
    }

    @Test
    void aToHandleTaskAndAnInstanceRowShowTheirProcessInstance() {
        long procInstId = System.nanoTime();
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("wf_task");
        task.set("processInstanceId", procInstId);
        task.set("createDate", new Date());
        SaveServiceHelper.save(new DynamicObject[] {task});
        FormShowParameter shown = viewFlowchart("wf_task", task.getPkValue());
        assertEquals("wf_viewflowchart", shown.getFormId());
        assertEquals(String.valueOf(procInstId), shown.getCustomParam("procInstId"));

        DynamicObject instance = BusinessDataServiceHelper.newDynamicObject("wf_execution");
        SaveServiceHelper.save(new DynamicObject[] {instance});
        instance.set("processInstanceId", instance.getPkValue());
        SaveServiceHelper.save(new DynamicObject[] {instance});
        assertEquals(String.valueOf(instance.getPkValue()), viewFlowchart("wf_execution", instance.getPkValue()).getCustomParam("procInstId"));
    }
}
