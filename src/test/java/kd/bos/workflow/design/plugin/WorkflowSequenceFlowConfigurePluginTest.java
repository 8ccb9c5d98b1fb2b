package kd.bos.workflow.design.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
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

/** The sequence-flow panel of the designer: the condition dialog and making a flow the default one. */
class WorkflowSequenceFlowConfigurePluginTest {

    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    @Test
    void conditionOpensTheRuleDialogAndTheDefaultFlowIsNamedOther() {
        ProcessEngineConfigurationImpl cfg = (ProcessEngineConfigurationImpl) ProcessEngines.getDefaultProcessEngine()
                .getProcessEngineConfiguration();
        ModelEntity model = cfg.getCommandExecutor().execute(ctx -> ctx.getModelEntityManager().create());
        model.setKey("sf" + System.nanoTime());
        model.setName("连线流程");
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

        GraphCell flow = ide.getGraphModel().getRootCell().getChildShapes().stream()
                .filter(c -> "SequenceFlow".equals(c.getStencil().getId())).findFirst().get();
        ide.change("SequenceFlow", flow.getResourceId(), new HashMap<>());
        FormShowParameter panel = designer.getShownForms().get(designer.getShownForms().size() - 1);
        FormView config = new FormView(panel);
        config.setParentView(designer);
        Label title = new Label();
        title.setKey("title");
        config.addControl(title);
        config.addPlugin(new WorkflowSequenceFlowConfigurePlugin());
        assertTrue(config.open());

        config.getModel().setValue("defaultflow", false);
        config.getControl("conditionalrule").click();
        FormShowParameter rule = config.getShownForms().get(config.getShownForms().size() - 1);
        assertEquals(flow.getResourceId(), rule.getCustomParam("itemId"));
        assertNotNull(rule.getCloseCallBack());

        config.getModel().setValue("defaultflow", true);
        assertEquals("其他", ide.getGraphModel().getProperty(flow.getResourceId(), "SequenceFlow", "name"));
        assertEquals("其他", config.getModel().getValue("name"));
    }
}
