package kd.bos.workflow.design.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Launcher;
import kd.bos.mvc.form.FormView;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.bpmn.graph.model.GraphCell;
import kd.bos.workflow.component.WorkflowDesigner;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/** Choosing the next approval nodes: the nodes after the current one are listed and the chosen ones returned. */
class NextAssignNodesPluginTest {

    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    @Test
    @SuppressWarnings("unchecked")
    void theFollowingAuditNodesAreListedAndTheChosenOneReturned() {
        ProcessEngineConfigurationImpl cfg = (ProcessEngineConfigurationImpl) ProcessEngines.getDefaultProcessEngine()
                .getProcessEngineConfiguration();
        ModelEntity model = cfg.getCommandExecutor().execute(ctx -> ctx.getModelEntityManager().create());
        model.setKey("na" + System.nanoTime());
        model.setName("指定流程");
        model.setType("AuditFlow");
        model.setEntraBill("bos_user");
        Map<String, Object> resources = new HashMap<>();
        resources.put("graph_json", GraphCodecUtils.convertBpmnModelToJSON(
                GraphCodecUtils.getDefaultBpmnModel(GraphCodecUtils.MODELTYPE_WORKFLOW, null)));
        ServiceFactory.getService(WorkflowService.class).getRepositoryService().saveModel(model, resources);

        FormShowParameter p = new FormShowParameter();
        p.setFormId("ide_workflowdesigner");
        p.setCustomParam("id", String.valueOf(model.getId()));
        p.setCustomParam("model_type", GraphCodecUtils.MODELTYPE_WORKFLOW);
        FormView designer = new FormView(p);
        WorkflowDesigner control = new WorkflowDesigner();
        control.setKey("workflowdesigner");
        designer.addControl(control);
        WorkflowDesignerIDEPlugin ide = new WorkflowDesignerIDEPlugin();
        designer.addPlugin(ide);
        assertTrue(designer.open());
        Map<String, Object> params = new HashMap<>();
        params.put("modelId", String.valueOf(model.getId()));
        ide.loadDesigner(params);
        ide.initialize();

        GraphCell submit = ide.getGraphModel().getRootCell().getChildShapes().stream()
                .filter(c -> "UserTask".equals(c.getStencil().getId())).findFirst().get();
        GraphCell audit = ide.getGraphModel().getRootCell().getChildShapes().stream()
                .filter(c -> "AuditTask".equals(c.getStencil().getId())).findFirst().get();
        FormShowParameter p2 = new FormShowParameter();
        p2.setFormId("wf_nextassignnodes");
        p2.setCustomParam("itemId", submit.getResourceId());
        String head = "\"resourceId\":\"" + audit.getResourceId() + "\",\"stencil\":{\"id\":\"AuditTask\"},\"properties\":{";
        p2.setCustomParam("modelJson", ide.getPageCache().get("model_json")
                .replace(head, head + "\"name\":\"经理审批\",\"number\":\"AT01\","));
        FormView dialog = new FormView(p2);
        dialog.setParentView(designer);
        EntryGrid grid = new EntryGrid();
        grid.setKey("entryentity");
        dialog.addControl(grid);
        dialog.addPlugin(new NextAssignNodesPlugin());
        assertTrue(dialog.open());
        assertEquals(1, dialog.getModel().getEntryRowCount("entryentity"));
        assertEquals(audit.getResourceId(), dialog.getModel().getValue("fid", 0));

        dialog.getControl("confirm").click();
        assertEquals("tip", dialog.getMessages().get(0).getKind());
        assertFalse(dialog.isClosed());
        assertEquals("经理审批", dialog.getModel().getValue("name", 0));
        grid.selectRows(0);
        dialog.getControl("confirm").click();
        assertTrue(dialog.isClosed());
        Map<String, Object> back = (Map<String, Object>) dialog.getReturnData();
        assertEquals(java.util.Collections.singletonMap(audit.getResourceId(), "经理审批"), back);
    }
}
