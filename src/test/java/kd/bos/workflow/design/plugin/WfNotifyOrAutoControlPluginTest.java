package kd.bos.workflow.design.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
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

/** The automatic-control panel of a node: turning the fork on shows its settings and stores the flag. */
class WfNotifyOrAutoControlPluginTest {

    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    @Test
    void forkShowsItsPanelsAndIsStoredOnTheNode() {
        ProcessEngineConfigurationImpl cfg = (ProcessEngineConfigurationImpl) ProcessEngines.getDefaultProcessEngine()
                .getProcessEngineConfiguration();
        ModelEntity model = cfg.getCommandExecutor().execute(ctx -> ctx.getModelEntityManager().create());
        model.setKey("fk" + System.nanoTime());
        model.setName("分支流程");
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

        GraphCell task = ide.getGraphModel().getRootCell().getChildShapes().stream()
                .filter(c -> "UserTask".equals(c.getStencil().getId())).findFirst().get();
        FormShowParameter panel = new FormShowParameter();
        panel.setFormId("wf_notifyorautocontrol");
        panel.setCustomParam("model_type", GraphCodecUtils.MODELTYPE_WORKFLOW);
        panel.setCustomParam("stencil_type", "UserTask");
        panel.setCustomParam("itemId", task.getResourceId());
        FormView config = new FormView(panel);
        config.setParentView(designer);
        Label title = new Label();
        title.setKey("title");
        config.addControl(title);
        config.addPlugin(new WfNotifyOrAutoControlPlugin());
        assertTrue(config.open());
        assertFalse(config.getControl("outset_panel").isVisible());

        config.getModel().setValue("fork", true);
        assertTrue(config.getControl("outset_panel").isVisible());
        assertEquals(Boolean.TRUE, ide.getGraphModel().getProperty(task.getResourceId(), "UserTask", "fork"));
        config.getModel().setValue("outset", "leavewhenallmeet");
        assertTrue(config.getControl("passtypepanel").isVisible());
        config.getModel().setValue("fork", false);
        assertFalse(config.getControl("outset_panel").isVisible());
    }
}
