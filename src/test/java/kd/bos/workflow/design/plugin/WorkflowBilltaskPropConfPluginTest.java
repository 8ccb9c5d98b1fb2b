package kd.bos.workflow.design.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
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

/** The panel of a bill task: it opens the two bill-task pages and shows the node's decisions. */
class WorkflowBilltaskPropConfPluginTest {

    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    @Test
    void openingShowsTheBillTaskPagesAndTheDecisions() {
        ProcessEngineConfigurationImpl cfg = (ProcessEngineConfigurationImpl) ProcessEngines.getDefaultProcessEngine()
                .getProcessEngineConfiguration();
        ModelEntity model = cfg.getCommandExecutor().execute(ctx -> ctx.getModelEntityManager().create());
        model.setKey("bt" + System.nanoTime());
        model.setName("单据流程");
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
                .filter(c -> "AuditTask".equals(c.getStencil().getId())).findFirst().get();
        task.getStencil().setId("BillTask");
        java.util.List<Map<String, Object>> decisions = new java.util.ArrayList<>();
        decisions.add(java.util.Collections.singletonMap("name", "通过"));
        decisions.add(java.util.Collections.singletonMap("name", "退回"));
        ide.getGraphModel().setProperty(task.getResourceId(), "BillTask", "decisionOptions", decisions);
        ide.change("BillTask", task.getResourceId(), new HashMap<>());
        FormShowParameter panel = designer.getShownForms().get(designer.getShownForms().size() - 1);
        FormView config = new FormView(panel);
        config.setParentView(designer);
        Label title = new Label();
        title.setKey("title");
        config.addControl(title);
        config.addPlugin(new WorkflowBilltaskPropConfPlugin());
        assertTrue(config.open());
        assertTrue(config.getMessages().isEmpty(), config.getMessages().toString());
        assertEquals("wf_billtask_basicinfo", config.getShownForms().get(0).getFormId());
        assertEquals("wf_billtask_nodecontrol", config.getShownForms().get(1).getFormId());
        assertEquals("{通过,退回}", config.getModel().getValue("decision"));
    }
}
