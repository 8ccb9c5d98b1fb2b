package kd.bos.workflow.design.plugin;

import static kd.bos.workflow.design.plugin.DesignerScreens.configure;
import static kd.bos.workflow.design.plugin.DesignerScreens.designer;
import static kd.bos.workflow.design.plugin.DesignerScreens.ide;
import static kd.bos.workflow.design.plugin.DesignerScreens.insert;
import static kd.bos.workflow.design.plugin.DesignerScreens.model;
import static kd.bos.workflow.design.plugin.DesignerScreens.plugin;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.host.Launcher;
import kd.bos.mvc.form.FormView;
import kd.bos.workflow.bpmn.graph.model.GraphCell;

/** The wait-task panel: the wait type decides what is shown; duration and condition are stored on the node. */
class WorkflowWaitTaskConfigurePluginTest {

    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    @Test
    void waitTypeDurationAndConditionAreKept() {
        FormView designer = designer(model("wt"));
        GraphCell wait = insert(designer, "WaitTask");
        FormView config = configure(designer, "WaitTask", wait.getResourceId());
        assertEquals("wf_waittask", config.getFormShowParameter().getFormId());
        assertTrue(config.getMessages().isEmpty(), config.getMessages().toString());

        config.getModel().setValue("type", "delay");
        assertTrue(config.getControl("waitdurationpanel").isVisible());
        assertFalse(config.getControl("condition").isVisible());
        config.getModel().setValue("type", "timing");
        assertTrue(config.getControl("condition").isVisible());
        config.getModel().setValue("duration", 30);
        assertEquals("30", ide(designer).getGraphModel().getProperty(wait.getResourceId(), "WaitTask", "duration"));

        Map<String, Object> rule = new HashMap<>();
        rule.put("showtext", "金额 > 100");
        rule.put("expression", "amount > 100");
        plugin(config, WorkflowWaitTaskConfigurePlugin.class).closedCallBack(new ClosedCallBackEvent(config, "condition", rule));
        assertEquals("金额 > 100", String.valueOf(config.getModel().getValue("condition")));
        assertEquals(rule, ide(designer).getGraphModel().getProperty(wait.getResourceId(), "WaitTask", "condition"));
    }
}
