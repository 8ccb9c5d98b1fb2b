/*
 * Opens designer pages as headless FormViews through the DesignerScreens helpers and checks what
 * the plugin leaves behind: messages, shown child forms, client actions, the page cache keys
 * model_json and data_changed, and the model and resources in the repository. Every test runs as a
 * user that boot creates once with its own permission rows and makes the request's user;
 * restoreUser swaps the earlier user back. Each test builds a fresh model, so no test relies on
 * another's data.
 */
package kd.bos.workflow.design.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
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
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.host.Launcher;
import kd.bos.host.TestFlows;
import kd.bos.lang.Lang;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.bpmn.graph.model.GraphCell;
import kd.bos.workflow.design.graph.model.GraphModel;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.model.SaveModelCmd;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/** The process designer: a new model is opened, its process properties changed, saved, validated and published. */
class WorkflowDesignerIDEPluginTest {
    /**
     * Used to read back what the designer saved or published.
     */
    private static RepositoryService repository;

    /**
     * The request's user before boot switched it, put back after all tests.
     */
    private static String previousUser;

    @BeforeAll
    static void boot() {
        Launcher.boot();
        repository = ServiceFactory.getService(WorkflowService.class).getRepositoryService();
        // a user of this class alone holds the rights, so other classes still see them missing
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        // nanoTime keeps the name apart from users made by earlier runs.
        user.set("name", new OrmLocaleValue("Designer " + System.nanoTime()));
        user.set("enable", true);
        SaveServiceHelper.save(new DynamicObject[] {user});
        // One permission row per item for the wf_model entity; the save right is referenced
        // through the plugin's own constant.
        for (String item : new String[] {WorkflowDesignerIDEPlugin.SAVEPERMISSION, "/8M0INTY9FDA", "47150e89000000ac"}) {
            DynamicObject perm = BusinessDataServiceHelper.newDynamicObject("perm_userperm");
            perm.set("user", user);
            perm.set("appid", "a479ec06000000ac");
            perm.set("entitynumber", "wf_model");
            perm.set("permitemid", item);
            SaveServiceHelper.save(new DynamicObject[] {perm});
        }
        // Saved before the switch so that restoreUser can put it back.
        previousUser = RequestContext.get().getUserId();
        RequestContext.get().setUserId(String.valueOf(user.getPkValue()));
    }

    @AfterAll
    static void restoreUser() {
        RequestContext.get().setUserId(previousUser);
    }

    private static ModelEntity newModel() {
        // Every test that calls this gets a model of its own.
        return DesignerScreens.model("dz");
    }

    private static void click(FormView view, String key) {
        view.getControl(key).click();
    }

    @Test
    void changeSaveAndPublishIsRefusedByTheLicence() {
        ModelEntity model = newModel();
        FormView view = DesignerScreens.designer(model);
        WorkflowDesignerIDEPlugin plugin = DesignerScreens.ide(view);

        // The root cell's property map is edited in place, so save sees the changes without any
        // configuration page.
        Map<String, Object> process = plugin.getGraphModel().getCellProperties(GraphModel.ROOT_ID);
        process.put("name", "请假流程");
        process.put("documentation", "changed in the designer");
        // The organization is set before saving, as in the other tests that save through the
        // designer.
        process.put("orgUnitId", "0");
        click(view, "save");
        // The last message tells the outcome; the whole message list is printed if the check
        // fails.
        assertEquals("success", view.getMessages().get(view.getMessages().size() - 1).getKind(), view.getMessages().toString());
        ModelEntity saved = repository.getModel(model.getId());
        assertEquals("请假流程", saved.getName().getLocaleValue_zh_CN());
        assertEquals("changed in the designer", String.valueOf(saved.getDescription()));
        // The documentation must reach the stored BPMN resource as well as the model's
        // description.
        assertTrue(repository.getResourceById(saved.getBPMNXMLID()).getData().contains("changed in the designer"));

        click(view, "publish");
        // Publishing first shows a confirmation form as the latest shown form, and that form
        // carries the model id in its message parameter.
        FormShowParameter confirm = view.getShownForms().get(view.getShownForms().size() - 1);
        assertEquals("wf_modeldeploymentconfirm", confirm.getFormId());
        Map<String, Object> message = confirm.getCustomParam("message");
        assertEquals(model.getId(), message.get("id"));
        // the confirm page publishes the model: without a licence the engine refuses it, and says so
        FormView confirmPage = (FormView) SessionManager.getCurrent().getView(confirm.getPageId());
        confirmPage.getControl("btnok").click();
        assertTrue(confirmPage.getMessages().get(0).getText().contains("许可"), confirmPage.getMessages().toString());
        // The model must stay unpublished after the refusal.
        assertEquals(false, repository.getModel(model.getId()).isPublish());
        confirmPage.close();
        // After the confirm page closes, an error is the designer's latest message.
        assertEquals("error", view.getMessages().get(view.getMessages().size() - 1).getKind());
    }

    @Test
    void aModelSavedWithoutResourcesKeepsItsGraph() {
        ModelEntity model = TestFlows.model("mo" + System.nanoTime(), "模型", "bos_user");
        TestFlows.save(model, TestFlows.graph(model.getKey(), "模型", "bos_user", ""));
        String graph = repository.getResourceById(model.getBPMNXMLID()).getData();
        // The renamed model is saved straight through SaveModelCmd, without the designer, and that
        // save must not replace the stored graph.
        model.setName("改名");
        ((ProcessEngineConfigurationImpl) ProcessEngines.getDefaultProcessEngine()
                .getProcessEngineConfiguration()).getCommandExecutor().execute(new SaveModelCmd(model));
        ModelEntity saved = repository.getModel(model.getId());
        assertEquals("改名", saved.getName().getLocaleValue_zh_CN());
        // The BPMN resource text must equal what was stored before the rename.
        assertEquals(graph, repository.getResourceById(saved.getBPMNXMLID()).getData());
    }

    @Test
    void aNameSavedInAnotherLanguageChangesThatLanguagesNameOnly() {
        ModelEntity model = newModel();
        Lang lang = RequestContext.get().getLang();
        // The language is switched only around the save and restored in finally, so later tests
        // run in the original language even if saving fails.
        RequestContext.get().setLang(Lang.zh_TW);
        try {
            FormView view = DesignerScreens.designer(model);
            DesignerScreens.ide(view).getGraphModel().getCellProperties(GraphModel.ROOT_ID).put("orgUnitId", "0");
            DesignerScreens.configure(view, "Diagram", GraphModel.ROOT_ID).getModel().setValue("name", "設計流程");
            click(view, "save");
        } finally {
            RequestContext.get().setLang(lang);
        }
        ModelEntity saved = repository.getModel(model.getId());
        // The typed traditional-character name stays in zh_TW, and zh_CN is expected to hold its
        // simplified-character form.
        assertEquals("设计流程", saved.getName().getLocaleValue_zh_CN());
        assertEquals("設計流程", saved.getName().getLocaleValue_zh_TW());
    }

    @Test
    void checkingAProcessWithoutEndEventShowsTheErrors() {
        FormView view = DesignerScreens.designer(newModel());
        WorkflowDesignerIDEPlugin plugin = DesignerScreens.ide(view);
        List<GraphCell> shapes = plugin.getGraphModel().getRootCell().getChildShapes();
        // The shapes list is live, so removing the end events changes the diagram; removeIf
        // returning true proves the new model had one.
        assertTrue(shapes.removeIf(c -> "EndNoneEvent".equals(c.getStencil().getId())));
        click(view, "checkbtn");
        FormShowParameter result = view.getShownForms().get(view.getShownForms().size() - 1);
        assertEquals("wf_validateresult", result.getFormId());
        // The errors travel to the result form as one string in the validateResults parameter.
        String errors = result.getCustomParam("validateResults");
        assertTrue(errors.contains("流程必须有且仅有一个结束节点"), errors);
    }

    @Test
    void pastedNodeGetsAFreeIdAndIsKept() {
        FormView view = DesignerScreens.designer(newModel());
        WorkflowDesignerIDEPlugin plugin = DesignerScreens.ide(view);
        GraphModel graph = plugin.getGraphModel();
        GraphCell task = graph.getRootCell().getChildShapes().stream()
                .filter(c -> "UserTask".equals(c.getStencil().getId())).findFirst().get();
        int before = graph.getRootCell().getChildShapes().size();
        // beforePaste only runs the checks and asks the client to paste; paste then adds the
        // shape.
        DesignerScreens.call(view, "beforePaste", "cells", Collections.singletonList(task));
        assertTrue(view.getService(IClientViewProxy.class).getActions().stream()
                .anyMatch(a -> "workflowdesigner.pasteUICells".equals(a.getName())), "the checks let the client paste");
        DesignerScreens.call(view, "paste", "cells", Collections.singletonList(task));
        assertEquals(before + 1, graph.getRootCell().getChildShapes().size());
        // The copy is appended, so its index equals the size before the paste.
        GraphCell copy = graph.getRootCell().getChildShapes().get(before);
        // The copy gets a resource id different from the original's, and that id must appear in
        // the cached model JSON.
        assertTrue(!task.getResourceId().equals(copy.getResourceId()));
        assertTrue(plugin.getPageCache().get("model_json").contains(copy.getResourceId()));
    }

    @Test
    void selectingAUserTaskOpensItsPanelWithTheDecisions() {
        FormView designer = DesignerScreens.designer(newModel());
        WorkflowDesignerIDEPlugin plugin = DesignerScreens.ide(designer);
        GraphCell task = plugin.getGraphModel().getRootCell().getChildShapes().stream()
                .filter(c -> "UserTask".equals(c.getStencil().getId())).findFirst().get();
        List<Map<String, Object>> decisions = new java.util.ArrayList<>();
        decisions.add(Collections.singletonMap("name", "同意"));
        decisions.add(Collections.singletonMap("name", "驳回"));
        // The decisions are set as a list of maps, each with a name, before the panel opens, so
        // the panel must show them.
        plugin.getGraphModel().setProperty(task.getResourceId(), "UserTask", "decisionOptions", decisions);

        FormView config = DesignerScreens.configure(designer, "UserTask", task.getResourceId());
        assertEquals("wf_usertask_propconf", config.getFormShowParameter().getFormId());
        assertEquals(task.getResourceId(), config.getFormShowParameter().getCustomParam("itemId"));
        assertTrue(config.getMessages().isEmpty(), config.getMessages().toString());
        // The panel shows the decision names joined by commas inside braces.
        assertEquals("{同意,驳回}", config.getModel().getValue("decision"));
        // The basic-info page is shown first and the node-control page second.
        assertEquals("wf_usertask_basicinfo", config.getShownForms().get(0).getFormId());
        assertEquals("wf_usertask_nodecontrol", config.getShownForms().get(1).getFormId());

        config.getModel().setValue("name", "经理提交");
        // Editing the panel writes through to the graph, marks the designer changed and refreshes
        // the cached model JSON.
        assertEquals("经理提交", plugin.getGraphModel().getProperty(task.getResourceId(), "UserTask", "name"));
        assertEquals("true", designer.getPageCache().get("data_changed"));
        assertTrue(plugin.getPageCache().get("model_json").contains("经理提交"));

        // leaving with unsaved changes asks first
        designer.close();
        // With data_changed set, closing asks for confirmation instead of closing; answering Yes
        // lets the designer close.
        assertFalse(designer.isClosed());
        assertEquals(1, designer.getConfirmations().size());
        designer.answerConfirm("data_changed", MessageBoxResult.Yes, null);
        assertTrue(designer.isClosed());
    }

    @Test
    void sidebarClickAddsANodeButABoundaryEventNeedsATask() {
        FormView view = DesignerScreens.designer(newModel());
        WorkflowDesignerIDEPlugin plugin = DesignerScreens.ide(view);
        click(view, "AuditTaskimage");
        // The action's arguments are UserTask, the AuditTask stencil id and the node's label, in
        // that order.
        assertTrue(view.getService(IClientViewProxy.class).getActions().stream()
                .anyMatch(a -> "workflowdesigner.addNodeToDiagram".equals(a.getName())
                        && "UserTask".equals(((Object[]) a.getArgs())[0]) && "AuditTask".equals(((Object[]) a.getArgs())[1])
                        && "审批节点".equals(((Object[]) a.getArgs())[2])));

        // A second designer is used so that the actions sent for the first click do not count
        // here.
        FormView other = DesignerScreens.designer(newModel());
        click(other, "BoundaryErrorEventlabel");
        // The boundary event is refused with a tip, and no add action is sent.
        assertEquals("tip", other.getMessages().get(0).getKind());
        assertTrue(other.getMessages().get(0).getText().contains("边界节点"), other.getMessages().toString());
        assertTrue(other.getService(IClientViewProxy.class).getActions().stream()
                .noneMatch(a -> "workflowdesigner.addNodeToDiagram".equals(a.getName())));
    }

    @Test
    @SuppressWarnings("unchecked")
    void theSidebarOffersTheStencilsOfTheModelTypeEachWithItsPanel() {
        FormView view = DesignerScreens.designer(newModel());
        LoadCustomControlMetasArgs e = new LoadCustomControlMetasArgs(view.getFormShowParameter());
        DesignerScreens.ide(view).loadCustomControlMetas(e);
        Map<String, Object> main = e.getItems().get(0);
        // Walks the control metadata: the second item of the main layout holds the panels, the
        // first panel holds the sidebar, and the sidebar's second item lists the stencils.
        List<Map<String, Object>> panels = (List<Map<String, Object>>) ((List<Map<String, Object>>) main.get("items")).get(1).get("items");
        Map<String, Object> sidebar = ((List<Map<String, Object>>) panels.get(0).get("items")).get(0);
        List<Map<String, Object>> stencils = (List<Map<String, Object>>) ((List<Map<String, Object>>) sidebar.get("items")).get(1).get("items");
        List<Object> ids = new java.util.ArrayList<>();
        stencils.forEach(st -> ids.add(st.get("id")));
        // The stencils offered depend on the model type: audit and wait tasks are offered, while
        // bill tasks and the diagram itself are not.
        assertTrue(ids.contains("AuditTask") && ids.contains("WaitTask") && !ids.contains("BillTask") && !ids.contains("Diagram"), ids.toString());
        List<Map<String, Object>> configPanels = (List<Map<String, Object>>) panels.get(1).get("items");
        // There is one configuration panel per stencil, plus three more.
        assertEquals(ids.size() + 3, configPanels.size());
    }

    @Test
    void theClientsEditsChangeTheDiagramAndMarkItChanged() {
        FormView view = DesignerScreens.designer(newModel());
        int before = DesignerScreens.ide(view).getGraphModel().getRootCell().getChildShapes().size();
        GraphCell audit = DesignerScreens.cell(view, "AuditTask");
        // Inserting a node is enough on its own to mark the designer changed.
        GraphCell wait = DesignerScreens.insert(view, "WaitTask");
        assertEquals("true", view.getPageCache().get("data_changed"));
        Map<String, Object> edge = new HashMap<>();
        edge.put("resourceId", "flow_new");
        edge.put("stencil", Collections.singletonMap("id", "SequenceFlow"));
        edge.put("target", Collections.singletonMap("resourceId", wait.getResourceId()));
        // The edge's target points at the wait task, and connect must put the edge both into the
        // cached JSON and into the audit task's outgoing flows.
        DesignerScreens.call(view, "connect", "edge", edge, "sourceId", audit.getResourceId(), "targetId", wait.getResourceId());
        String json = view.getPageCache().get("model_json");
        assertTrue(json.contains("flow_new") && json.contains(wait.getResourceId()), json);
        assertTrue(DesignerScreens.cell(view, "AuditTask").getOutgoing().stream().anyMatch(o -> "flow_new".equals(o.getResourceId())));

        // Removing the node and the edge together must bring the shape count back to where it
        // started.
        DesignerScreens.call(view, "removeCells", "cells", Arrays.asList(wait.getResourceId(), "flow_new"));
        assertFalse(view.getPageCache().get("model_json").contains(wait.getResourceId()));
        assertEquals(before, DesignerScreens.ide(view).getGraphModel().getRootCell().getChildShapes().size());
    }

    @Test
    void whatIsTypedOnOpenPagesAfterANodeIsDroppedInIsSaved() {
        ModelEntity model = newModel();
        FormView view = DesignerScreens.designer(model);
        DesignerScreens.ide(view).getGraphModel().getCellProperties(GraphModel.ROOT_ID).put("orgUnitId", "0");
        FormView process = DesignerScreens.configure(view, "Diagram", GraphModel.ROOT_ID);
        GraphCell audit = DesignerScreens.cell(view, "AuditTask");
        // Both configuration pages are opened before a node is dropped in, and the values typed on
        // them afterwards must still be saved.
        FormView node = DesignerScreens.configure(view, "AuditTask", audit.getResourceId());
        DesignerScreens.insert(view, "WaitTask");
        process.getModel().setValue("name", "新名");
        node.getModel().setValue("name", "经理审批");
        click(view, "save");
        assertEquals("新名", repository.getModel(model.getId()).getName().getLocaleValue_zh_CN());

        FormView reopened = DesignerScreens.designer(model);
        // A designer opened again on the same model shows the saved process name and node name.
        assertEquals("新名", String.valueOf(DesignerScreens.configure(reopened, "Diagram", GraphModel.ROOT_ID).getModel().getValue("name")));
        assertEquals("经理审批", DesignerScreens.ide(reopened).getGraphModel().getProperty(audit.getResourceId(), "AuditTask", "name"));
    }

    @Test
    void aModelMadeByTheWizardOpensAndSavesInTheDesigner() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("wf_modelwizard");
        FormView wizard = new FormView(p);
        wizard.bindPlugins();
        assertTrue(wizard.open());
        // nanoTime keeps the number apart from models made by earlier runs.
        wizard.getModel().setValue("number", "wz" + System.nanoTime());
        wizard.getModel().setValue("name", "向导流程");
        wizard.getControl("btnok").click();
        assertTrue(wizard.isClosed(), wizard.getMessages().toString());
        // The wizard returns the new model's id, and the model gets the request's organization.
        ModelEntity model = repository.getModel((Long) wizard.getReturnData());
        assertEquals(RequestContext.get().getOrgId(), model.getOrgUnitId().longValue());

        FormView designer = DesignerScreens.designer(model);
        click(designer, "save");
        // A model made by the wizard must save in the designer without further setup.
        assertEquals("success", designer.getMessages().get(designer.getMessages().size() - 1).getKind(), designer.getMessages().toString());
    }
}
