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

/** The broadcast-task panel: a typed event shows its event picker (never the entity), and the picked event is kept on the node. */
class WorkflowBroadcastTaskConfigurePluginTest {

    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    @Test
    void theTypedEventIsPickedAndKept() {
        ProcessEngineConfigurationImpl cfg = (ProcessEngineConfigurationImpl) ProcessEngines.getDefaultProcessEngine()
                .getProcessEngineConfiguration();
        ModelEntity model = cfg.getCommandExecutor().execute(ctx -> ctx.getModelEntityManager().create());
        model.setKey("bc" + System.nanoTime());
        model.setName("广播流程");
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
        task.getStencil().setId("BroadcastTask");
        ide.getGraphModel().setProperty(task.getResourceId(), "BroadcastTask", "eventType", "bizEvent");
        FormShowParameter panel = new FormShowParameter();
        panel.setFormId("wf_broadcasttask");
        panel.setCustomParam("model_type", GraphCodecUtils.MODELTYPE_WORKFLOW);
        panel.setCustomParam("stencil_type", "BroadcastTask");
        panel.setCustomParam("itemId", task.getResourceId());
        FormView config = new FormView(panel);
        config.setParentView(designer);
        Label title = new Label();
        title.setKey("title");
        config.addControl(title);
        WorkflowBroadcastTaskConfigurePlugin plugin = new WorkflowBroadcastTaskConfigurePlugin();
        config.addPlugin(plugin);
        assertTrue(config.open());
        assertTrue(config.getMessages().isEmpty(), config.getMessages().toString());
        assertTrue(config.getControl("eventname").isVisible());
        assertFalse(config.getControl("entityname").isVisible());

        Map<String, Object> picked = new HashMap<>();
        picked.put("number", "evt_" + model.getKey());
        picked.put("name", "单据已审核");
        plugin.closedCallBack(new ClosedCallBackEvent(config, "eventname", picked));
        assertEquals("单据已审核", String.valueOf(config.getModel().getValue("eventname")));
        assertEquals("evt_" + model.getKey(), ide.getGraphModel().getProperty(task.getResourceId(), "BroadcastTask", "event"));
    }
}
