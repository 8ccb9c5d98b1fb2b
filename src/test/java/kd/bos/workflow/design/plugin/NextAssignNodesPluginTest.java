/*
 * Opens the next-approval-nodes dialog for the submit node of a default model, with its model JSON
 * edited to give the audit node a name and number. The dialog lists the nodes after the submit
 * node, keeps itself open with a tip when confirmed with nothing selected, and returns the
 * selected node's id mapped to its name.
 */
package kd.bos.workflow.design.plugin;

import static kd.bos.workflow.design.plugin.DesignerScreens.cell;
import static kd.bos.workflow.design.plugin.DesignerScreens.child;
import static kd.bos.workflow.design.plugin.DesignerScreens.designer;
import static kd.bos.workflow.design.plugin.DesignerScreens.ide;
import static kd.bos.workflow.design.plugin.DesignerScreens.model;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.form.control.EntryGrid;
import kd.bos.host.Launcher;
import kd.bos.mvc.form.FormView;
import kd.bos.workflow.bpmn.graph.model.GraphCell;

/** Choosing the next approval nodes: the nodes after the current one are listed and the chosen ones returned. */
class NextAssignNodesPluginTest {

    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    @Test
    @SuppressWarnings("unchecked")
    void theFollowingAuditNodesAreListedAndTheChosenOneReturned() {
        FormView designer = designer(model("na"));
        GraphCell submit = cell(designer, "UserTask");
        GraphCell audit = cell(designer, "AuditTask");
        // head is the audit cell's JSON up to its opening properties brace. Replacing head with
        // head plus the name and number puts these two in as the first properties. This relies on
        // the cached JSON having exactly this key order and no spaces; if head is not found,
        // replace leaves the JSON unchanged.
        String head = "\"resourceId\":\"" + audit.getResourceId() + "\",\"stencil\":{\"id\":\"AuditTask\"},\"properties\":{";
        FormView dialog = child(designer, "wf_nextassignnodes", "itemId", submit.getResourceId(), "modelJson",
                ide(designer).getPageCache().get("model_json").replace(head, head + "\"name\":\"经理审批\",\"number\":\"AT01\","));
        // One row means the audit node is the only node listed after the submit node.
        assertEquals(1, dialog.getModel().getEntryRowCount("entryentity"));
        assertEquals(audit.getResourceId(), dialog.getModel().getValue("fid", 0));
        dialog.getControl("confirm").click();
        // Confirming with no row selected gives a tip and leaves the dialog open.
        assertEquals("tip", dialog.getMessages().get(0).getKind());
        assertFalse(dialog.isClosed());
        assertEquals("经理审批", dialog.getModel().getValue("name", 0));
        ((EntryGrid) dialog.getControl("entryentity")).selectRows(0);
        dialog.getControl("confirm").click();
        assertTrue(dialog.isClosed());
        Map<String, Object> back = (Map<String, Object>) dialog.getReturnData();
        assertEquals(java.util.Collections.singletonMap(audit.getResourceId(), "经理审批"), back);
    }
}
