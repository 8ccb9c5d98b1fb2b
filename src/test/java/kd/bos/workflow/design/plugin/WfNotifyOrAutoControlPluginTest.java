package kd.bos.workflow.design.plugin;

import static kd.bos.workflow.design.plugin.DesignerScreens.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;


import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;
import kd.bos.mvc.form.FormView;
import kd.bos.workflow.bpmn.graph.model.GraphCell;

/** The notify/auto node control page: a fork shows its outgoing panels and is stored on the node. */
class WfNotifyOrAutoControlPluginTest {

    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    @Test
    void forkShowsItsPanelsAndIsStoredOnTheNode() {
        FormView designer = designer(model("fk"));
        GraphCell task = insert(designer, "AutoTask");
        FormView config = child(designer, "wf_notifytask_nodecontr", "model_type", "WorkflowModel",
                "stencil_type", "AutoTask", "itemId", task.getResourceId());
        assertFalse(config.getControl("outset_panel").isVisible());
        config.getModel().setValue("fork", true);
        assertTrue(config.getControl("outset_panel").isVisible());
        assertEquals(Boolean.TRUE, ide(designer).getGraphModel().getProperty(task.getResourceId(), "AutoTask", "fork"));
        config.getModel().setValue("outset", "leavewhenallmeet");
        assertTrue(config.getControl("passtypepanel").isVisible());
        config.getModel().setValue("fork", false);
        assertFalse(config.getControl("outset_panel").isVisible());
    }
}
