/*
 * Inserts a boundary error event and opens its configure page, where errorref shows and
 * compensatesavepoint is hidden. Changing boundarytype to the compensate type converts the same
 * cell in place and the cached model JSON.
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

/** The boundary-event panel: an error event shows its error reference; choosing another type converts the node; the name shows again. */
class WorkflowBoundaryEventConfigurePluginTest {

    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    @Test
    void errorEventShowsItsReferenceAndANewTypeConvertsTheNode() {
        FormView designer = designer(model("be"));
        GraphCell event = insert(designer, "BoundaryErrorEvent");
        FormView config = configure(designer, "BoundaryErrorEvent", event.getResourceId());
        assertEquals("wf_boundaryevent", config.getFormShowParameter().getFormId());
        assertTrue(config.getControl("errorref").isVisible());
        assertFalse(config.getControl("compensatesavepoint").isVisible());
        config.getModel().setValue("boundarytype", "BoundaryCompensateEvent");
        // The cell returned by insert is changed in place: its stencil id and its style, which
        // keeps the "ierp.bpmn.<type>;" form insert uses.
        assertEquals("BoundaryCompensateEvent", event.getStencil().getId());
        assertEquals("ierp.bpmn.BoundaryCompensateEvent;", event.getStyle());
        assertTrue(ide(designer).getPageCache().get("model_json").contains("BoundaryCompensateEvent"));
    }
}
