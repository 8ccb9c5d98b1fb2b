/*
 * Inserts an auto-task node into a default model and opens its notify/auto control page as a child
 * of the designer. Setting fork writes into the designer's graph model at once and shows the
 * outgoing panel. The outgoing and incoming settings made on one page show again on a second page
 * opened for the same node.
 */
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

/** The notify/auto node control page: a fork shows its outgoing panels; the settings are stored on the node and shown again. */
class WfNotifyOrAutoControlPluginTest {

    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    @Test
    void forkShowsItsPanelsAndTheSettingsAreStoredAndShownAgain() {
        FormView designer = designer(model("fk"));
        GraphCell task = insert(designer, "AutoTask");
        FormView config = child(designer, "wf_notifytask_nodecontr", "model_type", "WorkflowModel",
                "stencil_type", "AutoTask", "itemId", task.getResourceId());
        assertFalse(config.getControl("outset_panel").isVisible());
        config.getModel().setValue("fork", true);
        assertTrue(config.getControl("outset_panel").isVisible());
        // The fork value is in the graph model as soon as it is set; no save is needed.
        assertEquals(Boolean.TRUE, ide(designer).getGraphModel().getProperty(task.getResourceId(), "AutoTask", "fork"));
        config.getModel().setValue("outset", "leavewhenallmeet");
        assertTrue(config.getControl("passtypepanel").isVisible());
        config.getModel().setValue("join", true);
        config.getModel().setValue("inset", "enterwhenallarrive");
        // The second page is opened while the first is still open, so its values come from the
        // node and not from the other page.
        FormView reopened = child(designer, "wf_notifytask_nodecontr", "model_type", "WorkflowModel",
                "stencil_type", "AutoTask", "itemId", task.getResourceId());
        assertEquals("leavewhenallmeet", reopened.getModel().getValue("outset"));
        assertEquals("enterwhenallarrive", reopened.getModel().getValue("inset"));
        // The first page stays live: turning fork off on it hides the outgoing panel again.
        config.getModel().setValue("fork", false);
        assertFalse(config.getControl("outset_panel").isVisible());
    }
}
