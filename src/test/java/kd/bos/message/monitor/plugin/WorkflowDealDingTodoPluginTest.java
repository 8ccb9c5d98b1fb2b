/*
 * Stores a DingTalk to-do row through the engine's own save call and opens the monitor form in a
 * chosen mode. It fills user, target and app credentials, then clicks gettodo and reads the result
 * label. The task test also checks that gettodo with no user only adds a message. The process test
 * updates the stored process through the engine and reads the state again on the same open form.
 */
package kd.bos.message.monitor.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.host.Launcher;
import kd.bos.message.api.DingdingTodoInfo;
import kd.bos.mvc.form.FormMeta;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.msg.util.dingding.DingdingCommonUtil;

/** The DingTalk to-do monitor: the state button needs a user, then reports the stored to-do state. */
class WorkflowDealDingTodoPluginTest {

    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    @Test
    void stateOfAChosenTaskIsReadFromTheStoredToDo() {
        // nanoTime gives an id unlikely to match earlier rows; here the task and the process
        // instance share it.
        long taskId = System.nanoTime();
        storeToDo(taskId, taskId);

        FormView view = open("任务");
        // Baseline count, so the next check counts only the message added by clicking without a
        // user set.
        int before = view.getMessages().size();

        view.getControl("gettodo").click();
        assertEquals(before + 1, view.getMessages().size());

        choose(view, "task", "wf_task", taskId);
        // retpanel is hidden first, so the assertion below shows that reading the state makes it
        // visible.
        view.setVisible(false, "retpanel");
        assertEquals("待办已生成，待处理。", getState(view));
        assertTrue(view.getControl("retpanel").isVisible());
    }

    @Test
    void stateOfAChosenProcessIsReadFromTheToDoTheEngineStored() {
        long procInstId = System.nanoTime();
        // The task id is procInstId + 1, so only the process instance id ties the stored row to
        // the chosen process.
        storeToDo(procInstId, procInstId + 1);

        FormView view = open("流程实例");
        choose(view, "process", "wf_execution", procInstId);
        assertEquals("流程实例未完成。", getState(view));

        // After the engine updates the stored process, the next gettodo click on the same form
        // reports a different state text.
        DingdingCommonUtil.updateDingProcess(procInstId);
        assertEquals("流程实例已完成。", getState(view));
    }

    /** The row the engine writes once the to-do was created (result code "0"). */
    private static void storeToDo(long procInstId, long taskId) {
        Map<String, Object> result = new HashMap<>();
        result.put("code", "0");
        DingdingCommonUtil.saveDingTodo(procInstId, taskId, RequestContext.get().getCurrUserId(), new DingdingTodoInfo(), result);
    }

    /** The page in the mode the user picks by its shown name from the form's choice list. */
    private static FormView open(String mode) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("wf_dealdingtodo");
        FormView view = new FormView(p);
        // The combo items are read from the form entity's metadata before the model is
        // initialised; orElseThrow fails the test if no caption matches the mode.
        ComboProp dealContent = (ComboProp) FormMeta.findField(view.getEntityId(), "dealcontent");
        view.getModel().beginInit();
        view.getModel().setValue("dealcontent", dealContent.getComboItems().stream()
            .filter(i -> mode.equals(i.getName().getLocaleValue())).findFirst().orElseThrow().getValue());
        view.getModel().endInit();
        view.bindPlugins();
        assertTrue(view.open());
        return view;
    }

    private static void choose(FormView view, String field, String entity, long id) {
        // The current request user is the one the to-do was stored for, loaded as a bos_user
        // record.
        view.getModel().setValue("userid", BusinessDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(), "bos_user"));
        // A new, unsaved object carrying only the id stands for the chosen task or execution.
        DynamicObject chosen = BusinessDataServiceHelper.newDynamicObject(entity);
        chosen.set("id", id);
        view.getModel().setValue(field, chosen);
        view.getModel().setValue("agentid", "1");
        view.getModel().setValue("appkey", "key");
        view.getModel().setValue("appscret", "secret");
    }

    private static String getState(FormView view) {
        // Each call clicks gettodo again, so the state is read afresh after any change to the
        // stored row.
        view.getControl("gettodo").click();
        return ((Label) view.getControl("result")).getText();
    }
}
