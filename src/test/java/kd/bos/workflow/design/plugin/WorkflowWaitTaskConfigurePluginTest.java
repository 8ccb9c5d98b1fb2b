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
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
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

/** The wait-task panel: the wait type decides what is shown; duration and condition are stored on the node. */
class WorkflowWaitTaskConfigurePluginTest {

    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    @Test
    void waitTypeDurationAndConditionAreKept() {
        ProcessEngineConfigurationImpl cfg = (ProcessEngineConfigurationImpl) ProcessEngines.getDefaultProcessEngine()
                .getProcessEngineConfiguration();
        ModelEntity model = cfg.getCommandExecutor().execute(ctx -> ctx.getModelEntityManager().create());
        model.setKey("wt" + System.nanoTime());
        model.setName("等待流程");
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

        GraphCell wait = ide.getGraphModel().getRootCell().getChildShapes().stream()
                .filter(c -> "AuditTask".equals(c.getStencil().getId())).findFirst().get();
        wait.getStencil().setId("WaitTask");
        FormShowParameter panel = new FormShowParameter();
        panel.setFormId("wf_waittask");
        panel.setCustomParam("model_type", GraphCodecUtils.MODELTYPE_WORKFLOW);
        panel.setCustomParam("stencil_type", "WaitTask");
        panel.setCustomParam("itemId", wait.getResourceId());
        FormView config = new FormView(panel);
        config.setParentView(designer);
        Label title = new Label();
        title.setKey("title");
        config.addControl(title);
        ComboEdit type = new ComboEdit();
        type.setKey("type");
        config.addControl(type);
        WorkflowWaitTaskConfigurePlugin plugin = new WorkflowWaitTaskConfigurePlugin();
        config.addPlugin(plugin);
        assertTrue(config.open());
        assertTrue(config.getMessages().isEmpty(), config.getMessages().toString());

        config.getModel().setValue("type", "delay");
        assertTrue(config.getControl("waitdurationpanel").isVisible());
        assertFalse(config.getControl("condition").isVisible());
        config.getModel().setValue("type", "timing");
        assertTrue(config.getControl("condition").isVisible());
        config.getModel().setValue("duration", 30);
        assertEquals("30", ide.getGraphModel().getProperty(wait.getResourceId(), "WaitTask", "duration"));

        Map<String, Object> rule = new HashMap<>();
        rule.put("showtext", "金额 > 100");
        rule.put("expression", "amount > 100");
        plugin.closedCallBack(new ClosedCallBackEvent(config, "condition", rule));
        assertEquals("金额 > 100", String.valueOf(config.getModel().getValue("condition")));
        assertEquals(rule, ide.getGraphModel().getProperty(wait.getResourceId(), "WaitTask", "condition"));
    }
}
