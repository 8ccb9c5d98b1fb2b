package kd.bos.workflow.design.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.host.Launcher;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.component.WorkflowDesigner;
import kd.bos.workflow.bpmn.graph.model.GraphCell;
import kd.bos.workflow.design.graph.model.GraphModel;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.model.PublishModelCmd;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.exception.WFException;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/** The process designer: a new model is opened, its process properties changed, saved, validated and published. */
class WorkflowDesignerIDEPluginTest {
    private static ProcessEngineConfigurationImpl cfg;
    private static RepositoryService repository;

    private static String previousUser;

    @BeforeAll
    static void boot() {
        Launcher.boot();
        cfg = (ProcessEngineConfigurationImpl) ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration();
        repository = ServiceFactory.getService(WorkflowService.class).getRepositoryService();
        // a user of this class alone holds the rights, so other classes still see them missing
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("name", new OrmLocaleValue("Designer " + System.nanoTime()));
        user.set("enable", true);
        SaveServiceHelper.save(new DynamicObject[] {user});
        for (String item : new String[] {WorkflowDesignerIDEPlugin.SAVEPERMISSION, "/8M0INTY9FDA", "47150e89000000ac"}) {
            DynamicObject perm = BusinessDataServiceHelper.newDynamicObject("perm_userperm");
            perm.set("user", user);
            perm.set("appid", "a479ec06000000ac");
            perm.set("entitynumber", "wf_model");
            perm.set("permitemid", item);
            SaveServiceHelper.save(new DynamicObject[] {perm});
        }
        previousUser = RequestContext.get().getUserId();
        RequestContext.get().setUserId(String.valueOf(user.getPkValue()));
    }

    @AfterAll
    static void restoreUser() {
        RequestContext.get().setUserId(previousUser);
    }

    /** A new audit-flow model holding the designer's default process. */
    private static ModelEntity newModel() {
        ModelEntity model = cfg.getCommandExecutor().execute(ctx -> ctx.getModelEntityManager().create());
        model.setKey("dz" + System.nanoTime());
        model.setName("设计流程");
        model.setType("AuditFlow");
        model.setEntraBill("bos_user");
        Map<String, Object> resources = new HashMap<>();
        resources.put("graph_json", GraphCodecUtils.convertBpmnModelToJSON(
                GraphCodecUtils.getDefaultBpmnModel(GraphCodecUtils.MODELTYPE_WORKFLOW, null)));
        repository.saveModel(model, resources);
        return model;
    }

    /** The designer page opened on the model, its diagram loaded as the client asks for it. */
    private static FormView openDesigner(ModelEntity model, WorkflowDesignerIDEPlugin plugin) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("ide_workflowdesigner");
        p.setCustomParam("id", String.valueOf(model.getId()));
        p.setCustomParam("model_type", GraphCodecUtils.MODELTYPE_WORKFLOW);
        FormView view = new FormView(p);
        WorkflowDesigner designer = new WorkflowDesigner();
        designer.setKey("workflowdesigner");
        view.addControl(designer);
        view.addPlugin(plugin);
        assertTrue(view.open());
        Map<String, Object> params = new HashMap<>();
        params.put("modelId", String.valueOf(model.getId()));
        plugin.loadDesigner(params);
        plugin.initialize(); // the next request rebuilds the diagram from the page cache
        assertNotNull(plugin.getGraphModel());
        return view;
    }

    private static void click(FormView view, String key) {
        view.getControl(key).click();
    }

    @Test
    void changeSaveAndPublishIsRefusedByTheLicence() {
        ModelEntity model = newModel();
        WorkflowDesignerIDEPlugin plugin = new WorkflowDesignerIDEPlugin();
        FormView view = openDesigner(model, plugin);

        Map<String, Object> process = plugin.getGraphModel().getCellProperties(GraphModel.ROOT_ID);
        process.put("name", "请假流程");
        process.put("documentation", "changed in the designer");
        process.put("orgUnitId", "0");
        click(view, "save");
        assertEquals("success", view.getMessages().get(view.getMessages().size() - 1).getKind(), view.getMessages().toString());
        ModelEntity saved = (ModelEntity) repository.getModel(model.getId());
        assertEquals("请假流程", saved.getName().getLocaleValue_zh_CN());
        assertEquals("changed in the designer", String.valueOf(saved.getDescription()));
        assertTrue(repository.getResourceById(saved.getBPMNXMLID()).getData().contains("changed in the designer"));

        click(view, "publish");
        FormShowParameter confirm = view.getShownForms().get(view.getShownForms().size() - 1);
        assertEquals("wf_modeldeploymentconfirm", confirm.getFormId());
        Map<String, Object> message = confirm.getCustomParam("message");
        assertEquals(model.getId(), message.get("id"));
        // the confirm page publishes the model: without a licence the engine refuses it
        WFException refused = assertThrows(WFException.class,
                () -> cfg.getCommandExecutor().execute(new PublishModelCmd(new Long[] {model.getId()})));
        assertTrue(refused.getMessage().contains("许可"), refused.getMessage());
        assertEquals(false, ((ModelEntity) repository.getModel(model.getId())).isPublish());
        Map<String, Object> back = new HashMap<>();
        back.put("status", "E");
        plugin.closedCallBack(new ClosedCallBackEvent(view, "modelPublishCallBack", back));
        assertEquals("error", view.getMessages().get(view.getMessages().size() - 1).getKind());
    }

    @Test
    void checkingAProcessWithoutEndEventShowsTheErrors() {
        WorkflowDesignerIDEPlugin plugin = new WorkflowDesignerIDEPlugin();
        FormView view = openDesigner(newModel(), plugin);
        List<GraphCell> shapes = plugin.getGraphModel().getRootCell().getChildShapes();
        assertTrue(shapes.removeIf(c -> "EndNoneEvent".equals(c.getStencil().getId())));
        click(view, "checkbtn");
        FormShowParameter result = view.getShownForms().get(view.getShownForms().size() - 1);
        assertEquals("wf_validateresult", result.getFormId());
        String errors = result.getCustomParam("validateResults");
        assertTrue(errors.contains("流程必须有且仅有一个结束节点"), errors);
    }

    @Test
    void pastedNodeGetsAFreeIdAndIsKept() {
        WorkflowDesignerIDEPlugin plugin = new WorkflowDesignerIDEPlugin();
        FormView view = openDesigner(newModel(), plugin);
        GraphModel graph = plugin.getGraphModel();
        GraphCell task = graph.getRootCell().getChildShapes().stream()
                .filter(c -> "UserTask".equals(c.getStencil().getId())).findFirst().get();
        int before = graph.getRootCell().getChildShapes().size();
        plugin.beforePasteCells(Collections.singletonList(task));
        assertTrue(view.getService(IClientViewProxy.class).getActions().stream()
                .anyMatch(a -> "workflowdesigner.pasteUICells".equals(a.getName())), "the checks let the client paste");
        plugin.afterPasteCells(Collections.singletonList(task));
        assertEquals(before + 1, graph.getRootCell().getChildShapes().size());
        GraphCell copy = graph.getRootCell().getChildShapes().get(before);
        assertTrue(!task.getResourceId().equals(copy.getResourceId()));
        assertTrue(plugin.getPageCache().get("model_json").contains(copy.getResourceId()));
    }

    @Test
    void selectingAUserTaskOpensItsPanelWithTheDecisions() {
        WorkflowDesignerIDEPlugin plugin = new WorkflowDesignerIDEPlugin();
        FormView designer = openDesigner(newModel(), plugin);
        GraphCell task = plugin.getGraphModel().getRootCell().getChildShapes().stream()
                .filter(c -> "UserTask".equals(c.getStencil().getId())).findFirst().get();
        List<Map<String, Object>> decisions = new java.util.ArrayList<>();
        decisions.add(Collections.singletonMap("name", "同意"));
        decisions.add(Collections.singletonMap("name", "驳回"));
        plugin.getGraphModel().setProperty(task.getResourceId(), "UserTask", "decisionOptions", decisions);

        plugin.change("UserTask", task.getResourceId(), new HashMap<>());
        FormShowParameter panel = designer.getShownForms().get(designer.getShownForms().size() - 1);
        assertEquals(task.getResourceId(), panel.getCustomParam("itemId"));
        FormView config = new FormView(panel);
        config.setParentView(designer);
        Label title = new Label();
        title.setKey("title");
        config.addControl(title);
        config.addPlugin(new WorkflowUsertaskPropConfPlugin());
        assertTrue(config.open());
        assertTrue(config.getMessages().isEmpty(), config.getMessages().toString());
        assertEquals("{同意,驳回}", config.getModel().getValue("decision"));
        assertEquals("wf_usertask_basicinfo", config.getShownForms().get(0).getFormId());
        assertEquals("wf_usertask_nodecontrol", config.getShownForms().get(1).getFormId());

        config.getModel().setValue("name", "经理提交");
        assertEquals("经理提交", plugin.getGraphModel().getProperty(task.getResourceId(), "UserTask", "name"));
        assertEquals("true", designer.getPageCache().get("data_changed"));
        assertTrue(plugin.getPageCache().get("model_json").contains("经理提交"));

        // leaving with unsaved changes asks first
        designer.close();
        assertFalse(designer.isClosed());
        assertEquals(1, designer.getConfirmations().size());
        designer.answerConfirm("data_changed", MessageBoxResult.Yes, null);
        assertTrue(designer.isClosed());
    }

    @Test
    void sidebarClickAddsANodeButABoundaryEventNeedsATask() {
        WorkflowDesignerIDEPlugin plugin = new WorkflowDesignerIDEPlugin();
        FormView view = openDesigner(newModel(), plugin);
        click(view, "AuditTaskimage");
        assertTrue(view.getService(IClientViewProxy.class).getActions().stream()
                .anyMatch(a -> "workflowdesigner.addNodeToDiagram".equals(a.getName())
                        && "AuditTask".equals(((Object[]) a.getArgs())[1])));

        FormView other = openDesigner(newModel(), new WorkflowDesignerIDEPlugin());
        click(other, "BoundaryErrorEventlabel");
        assertEquals("tip", other.getMessages().get(0).getKind());
        assertTrue(other.getMessages().get(0).getText().contains("边界节点"), other.getMessages().toString());
        assertTrue(other.getService(IClientViewProxy.class).getActions().stream()
                .noneMatch(a -> "workflowdesigner.addNodeToDiagram".equals(a.getName())));
    }
}
