package kd.bos.workflow.design.plugin;

import static kd.bos.host.TestFlows.*;
import static kd.bos.workflow.design.plugin.DesignerScreens.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Launcher;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.bpmn.graph.model.GraphCell;
import kd.bos.workflow.engine.impl.asyncexecutor.schedule.AcquireAsyncJobsDueTask;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;

/** The sequence-flow panel: the condition set in the rule dialog decides whether the engine takes the flow; a default flow is named "other". */
class WorkflowSequenceFlowConfigurePluginTest {

    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    /** Starts the process for the bill and runs its jobs; whether it went on from the start. */
    private static boolean leftTheStart(String key, Object billId) throws InterruptedException {
        signal(key, "bos_user", String.valueOf(billId), "1");
        String sql = "select count(*) from t_wf_hiactinst where fbusinesskey = ? and factid = 'UserTask1'";
        for (int i = 0; i < 20 && query(sql, String.valueOf(billId)) == 0; i++) {
            new AcquireAsyncJobsDueTask().execute(RequestContext.get(), new HashMap<>());
            Thread.sleep(50);
        }
        return query(sql, String.valueOf(billId)) > 0;
    }

    @Test
    void theConditionSetInTheRuleDialogDecidesTheFlowAndTheDefaultFlowIsNamedOther() throws InterruptedException {
        ModelEntity model = model("sf");
        FormView designer = designer(model);
        GraphCell flow = cell(designer, "SequenceFlow");
        FormView config = configure(designer, "SequenceFlow", flow.getResourceId());
        assertEquals("wf_sequenceflow", config.getFormShowParameter().getFormId());
        config.getControl("conditionalrule").click();
        FormShowParameter rule = config.getShownForms().get(config.getShownForms().size() - 1);
        assertEquals(flow.getResourceId(), rule.getCustomParam("itemId"));
        FormView editor = (FormView) SessionManager.getCurrent().getView(rule.getPageId());
        String vip = "vip" + model.getKey();
        editor.getModel().setValue("expression", "model.number == '" + vip + "'");
        editor.getControl("btnok").click();
        assertEquals("model.number == '" + vip + "'", config.getModel().getValue("conditionalrule"));

        deploy(save(model, ide(designer).getGraphModel().getBpmnModelJson()));
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("number", vip);
        user.set("enable", true);
        SaveServiceHelper.save(new DynamicObject[] {user});
        assertTrue(leftTheStart(model.getKey(), user.getPkValue()));
        assertFalse(leftTheStart(model.getKey(), 1L));

        FormView other = configure(designer, "SequenceFlow", "SequenceFlow2");
        other.getModel().setValue("defaultflow", true);
        assertEquals("其他", ide(designer).getGraphModel().getProperty("SequenceFlow2", "SequenceFlow", "name"));
        assertEquals("其他", other.getModel().getValue("name"));
    }
}
