package kd.bos.message.monitor.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.host.Launcher;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The DingTalk to-do monitor: the state button needs a user, then reports the stored to-do state. */
class WorkflowDealDingTodoPluginTest {

    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    @Test
    void stateOfAChosenTaskIsReadFromTheStoredToDo() {
        long taskId = System.nanoTime();
        DynamicObject todo = BusinessDataServiceHelper.newDynamicObject("wf_msg_dingtodo");
        todo.set("taskid", String.valueOf(taskId));
        todo.set("todostate", "tohandle");
        SaveServiceHelper.save(new DynamicObject[] {todo});

        FormShowParameter p = new FormShowParameter();
        p.setFormId("wf_dealdingtodo");
        FormView view = new FormView(p);
        view.getModel().beginInit();
        view.getModel().setValue("dealcontent", "1");
        view.getModel().endInit();
        view.bindPlugins();
        assertTrue(view.open());
        int before = view.getMessages().size();

        view.getControl("gettodo").click();
        assertEquals(before + 1, view.getMessages().size());

        view.getModel().setValue("userid", BusinessDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(), "bos_user"));
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("wf_task");
        task.set("id", taskId);
        view.getModel().setValue("task", task);
        view.getModel().setValue("agentid", "1");
        view.getModel().setValue("appkey", "key");
        view.getModel().setValue("appscret", "secret");
        view.setVisible(false, "retpanel");
        view.getControl("gettodo").click();
        assertEquals("待办已生成，待处理。", ((Label) view.getControl("result")).getText());
        assertTrue(view.getControl("retpanel").isVisible());
    }
}
