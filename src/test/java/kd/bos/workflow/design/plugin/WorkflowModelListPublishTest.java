/*
 * Drives the workflow model list form through its toolbar as a user who holds the model
 * permissions. It checks editing, single and batch publishing, JSON and deploy-file export, JSON
 * import, the copy wizard and category assignment. Setup creates that user, grants its rights and
 * swaps it into the request context, and the after-all hook puts the earlier user back, so every
 * test here runs as the designer. Each test saves its own model with the model helper and opens a
 * list with that model's row selected. It then clicks a toolbar item and inspects the forms and
 * messages the view recorded.
 */
package kd.bos.workflow.design.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Launcher;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.design.graph.model.GraphModel;
import kd.bos.workflow.design.util.WFModelManagerUtil;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/** The process model list: opening a model in the designer, publishing it (checked first, refused without licence), importing one. */
class WorkflowModelListPublishTest {
    /**
     * Engine configuration read once in setup; the model helper creates model entities through its
     * command executor.
     */
    private static ProcessEngineConfigurationImpl cfg;

    /**
     * User id that the request context held before setup replaced it, kept so restoreUser can put
     * it back.
     */
    private static String previousUser;

    @BeforeAll
    static void boot() {
        // The host must be booted before any service helper or engine call below.
        Launcher.boot();
        cfg = (ProcessEngineConfigurationImpl) ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration();
        // a user of this class alone holds the rights, so other classes still see them missing
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        // The nanoTime suffix keeps each run's fresh user distinct from users saved by earlier
        // runs.
        user.set("name", new OrmLocaleValue("Designer " + System.nanoTime()));
        user.set("enable", true);
        SaveServiceHelper.save(new DynamicObject[] {user});
        // One permission row is saved for each item id, and each row is saved on its own. All of
        // them tie the new user to the same application id and the wf_model entity.
        for (String item : new String[] {"4715a0df000000ac", "/8M0INTY9FDA", "4730fc9f000004ae", "47156aff000000ac"}) {
            DynamicObject perm = BusinessDataServiceHelper.newDynamicObject("perm_userperm");
            perm.set("user", user);
            perm.set("appid", "a479ec06000000ac");
            perm.set("entitynumber", "wf_model");
            perm.set("permitemid", item);
            SaveServiceHelper.save(new DynamicObject[] {perm});
        }
        // The old id is read before it is overwritten; the new user's primary key then becomes the
        // current user, so list actions are checked against the rights just granted.
        previousUser = RequestContext.get().getUserId();
        RequestContext.get().setUserId(String.valueOf(user.getPkValue()));
    }

    @AfterAll
    static void restoreUser() {
        // Runs once after all tests, so the tests share the designer user between them.
        RequestContext.get().setUserId(previousUser);
    }

    /** A saved model of the default process; without its end event when asked. */
    private static ModelEntity model(boolean withEnd) {
        // The entity is created inside an engine command, where the model entity manager is
        // reachable; it is only stored by saveModel below.
        ModelEntity model = cfg.getCommandExecutor().execute(ctx -> ctx.getModelEntityManager().create());
        // The nanoTime key keeps models from different tests and runs apart; the copy wizard test
        // uses this key as one that is already taken.
        model.setKey("ml" + System.nanoTime());
        model.setName("列表流程");
        model.setType("AuditFlow");
        // The graph is the default workflow BPMN model, converted to JSON and wrapped so its
        // shapes can be edited.
        GraphModel graph = new GraphModel(GraphCodecUtils.MODELTYPE_WORKFLOW, GraphCodecUtils.convertBpmnModelToJSON(
                GraphCodecUtils.getDefaultBpmnModel(GraphCodecUtils.MODELTYPE_WORKFLOW, null)));
        if (!withEnd) {
            // Removing every shape whose stencil is EndNoneEvent yields a graph that the publish
            // check rejects, as used by the end-event test.
            graph.getRootCell().getChildShapes().removeIf(c -> "EndNoneEvent".equals(c.getStencil().getId()));
        }
        Map<String, Object> resources = new HashMap<>();
        // The edited graph's JSON goes under graph_json in the resource map that saveModel stores
        // with the model.
        resources.put("graph_json", graph.getBpmnModelJson());
        ServiceFactory.getService(WorkflowService.class).getRepositoryService().saveModel(model, resources);
        return model;
    }

    /**
     * Opens the generic list form bound to wf_model, asserts that it opened and selects the
     * model's row; callers then click toolbar items on the returned view.
     */
    private static ListView listWith(ModelEntity model) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId("wf_model");
        ListView view = new ListView(p);
        // Plugins are bound before open so that the list's plugins handle the toolbar clicks that
        // follow.
        view.bindPlugins();
        assertTrue(view.open());
        view.clickRow(new ListSelectedRow(model.getId()));
        return view;
    }

    @Test
    void editOpensTheDesignerOfTheModel() {
        ModelEntity model = model(true);
        ListView view = listWith(model);
        // Edit is expected to open the designer as the first shown form, with the model id as a
        // string and the model type as custom parameters.
        view.getControl("toolbarap").itemClick("baredit", "baredit");
        FormShowParameter designer = view.getShownForms().get(0);
        assertEquals("ide_workflowdesigner", designer.getFormId());
        assertEquals(String.valueOf(model.getId()), designer.getCustomParam("id"));
        assertEquals("WorkflowModel", designer.getCustomParam("model_type"));
    }

    @Test
    void publishConfirmsAValidModelAndTheLicenceRefusesIt() {
        ModelEntity model = model(true);
        ListView view = listWith(model);
        view.getControl("toolbarap").itemClick("barpublish", "barpublish");
        // A valid model gets no message on the list; instead the deployment confirm form opens,
        // and its message parameter carries the model id.
        assertTrue(view.getMessages().isEmpty(), view.getMessages().toString());
        FormShowParameter confirm = view.getShownForms().get(0);
        assertEquals("wf_modeldeploymentconfirm", confirm.getFormId());
        Map<String, Object> message = confirm.getCustomParam("message");
        assertEquals(model.getId(), message.get("id"));
        // the confirm page publishes: without a licence the engine refuses, shown on the page; the list shows no success
        FormView page = (FormView) SessionManager.getCurrent().getView(confirm.getPageId());
        page.getControl("btnok").click();
        // Only the first message's text is checked, for the licence word, not the full wording.
        assertTrue(page.getMessages().get(0).getText().contains("许可"), page.getMessages().toString());
        page.close();
        // After the page closes the list still holds no message, so no success was reported there.
        assertTrue(view.getMessages().isEmpty(), "no success without the confirm page's ok");
    }

    @Test
    void publishOfAModelWithoutEndEventShowsTheCheckInstead() {
        ListView view = listWith(model(false));
        view.getControl("toolbarap").itemClick("barpublish", "barpublish");
        // No confirm form opens; the list's first message, of kind message, carries the end-event
        // rule in its detail.
        assertTrue(view.getShownForms().isEmpty());
        assertEquals("message", view.getMessages().get(0).getKind());
        assertTrue(view.getMessages().get(0).getDetail().contains("流程必须有且仅有一个结束节点"), view.getMessages().toString());
    }

    @Test
    void aModelExportsAsJsonAndAsDeployFile() {
        ModelEntity model = model(true);
        ListView view = listWith(model);
        view.getControl("toolbarap").itemClick("exportJson", "exportJson");
        // The export reports its file in a message whose text ends with the model key plus .json.
        assertTrue(view.getMessages().get(0).getText().endsWith(model.getKey() + ".json"), view.getMessages().toString());
        // the export writes the file to the path it reports
        String text = view.getMessages().get(0).getText();
        // The path is the text after the first comma; delete returning true proves the file was
        // there, and it also removes it.
        assertTrue(new java.io.File(text.substring(text.indexOf(',') + 1)).delete());
        // the zip export packs the deploy file of each selected model
        DeployFile file = ServiceFactory.getService(WorkflowService.class).getRepositoryService().getDeployModel(model.getId());
        assertTrue(file.getFileContent().contains(model.getKey()), file.getFileContent());
    }

    @Test
    void aJsonFileOfAModelWithLongIdsImports() throws Exception {
        // The current user, the designer from setup, serves as org unit, creator and modifier of
        // the imported row.
        long user = Long.parseLong(RequestContext.get().getUserId());
        String key = "im" + System.nanoTime();
        // The map mimics one exported model row, with 1L << 40 (1099511627776) as both dates and a
        // single resource whose id 7 matches bpmnxmlid. Map.of takes at most ten pairs and is
        // immutable. The ten pairs are therefore copied into a HashMap so the loop below can add
        // the rest.
        Map<String, Object> m = new HashMap<>(Map.of("key", key, "name", "导入流程", "type", "AuditFlow", "orgunitid", user, "creatorid", user,
                "modifierid", user, "createdate", 1L << 40, "modifydate", 1L << 40, "bpmnxmlid", "7", "resources", List.of(Map.of("id", "7",
                "deploymentid", "0", "generated", false, "content", GraphCodecUtils.convertBpmnModelToJSON(
                GraphCodecUtils.getDefaultBpmnModel(GraphCodecUtils.MODELTYPE_WORKFLOW, null))))));
        // The remaining id fields are each set to the string 0.
        for (String id : new String[] {"category", "deploymentId", "parentprocid", "pngid", "graphid"}) {
            m.put(id, "0");
        }
        // The file is written at the class-path root, resolved from the URI of the empty-name
        // system resource, and importJson receives only the file name.
        Path file = Paths.get(ClassLoader.getSystemResource("").toURI()).resolve(key + ".json");
        Files.writeString(file, JSONUtils.toString(List.of(m)));
        // finally removes the file even when the import throws.
        try {
            WFModelManagerUtil.importJson(key + ".json");
        } finally {
            Files.delete(file);
        }
        DynamicObject model = QueryServiceHelper.queryOne("wf_model", "creatorid,modifierid,orgunitid", new QFilter[] {new QFilter("key", "=", key)});
        // All three user columns of the imported row must read back as the same long user id.
        assertEquals(List.of(user, user, user), List.of(model.getLong("creatorid"), model.getLong("modifierid"), model.getLong("orgunitid")));
    }

    @Test
    void publishingSeveralModelsGoesThroughTheBatchPage() {
        ModelEntity first = model(true);
        ModelEntity second = model(true);
        ListView view = listWith(first);
        // Both models are selected, replacing the single row that listWith clicked, so publish
        // takes the batch path.
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(first.getId()));
        rows.add(new ListSelectedRow(second.getId()));
        view.setSelectedRows(rows);
        view.getControl("toolbarap").itemClick("barpublish", "barpublish");
        FormShowParameter confirm = view.getShownForms().get(0);
        assertEquals("wf_modelsdeployment", confirm.getFormId());
        FormView page = (FormView) SessionManager.getCurrent().getView(confirm.getPageId());
        page.getControl("btnok").click();
        assertTrue(page.getMessages().get(0).getText().contains("许可"), page.getMessages().toString());
        // After the licence refusal the second model is still not published.
        assertFalse(ServiceFactory.getService(WorkflowService.class).getRepositoryService().getModel(second.getId()).isPublish());
    }

    /**
     * Returns the most recently shown form, looked up in the session by its page id; get throws
     * when nothing was shown.
     */
    private static FormView lastShown(ListView view) {
        return (FormView) SessionManager.getCurrent().getView(view.getShownForms().get(view.getShownForms().size() - 1).getPageId());
    }

    @Test
    void theCopyWizardMakesANewModelUnderAFreeKey() {
        ModelEntity source = model(true);
        ListView view = listWith(source);
        view.getControl("toolbarap").itemClick("duplicate", "duplicate");
        FormView wizard = lastShown(view);
        assertEquals("wf_modelwizardduplicate", wizard.getFormShowParameter().getFormId());
        // The wizard comes up with the source model's name already filled in.
        assertEquals("列表流程", wizard.getModel().getValue("name"));
        // Entering the source's own key as the number leaves the wizard open with a tip message,
        // because that key is taken.
        wizard.getModel().setValue("number", source.getKey());
        wizard.getControl("btnok").click();
        assertEquals("tip", wizard.getMessages().get(0).getKind());
        // Appending c gives an unused key; ok then closes the wizard, and its return data is the
        // new model's id as a Long.
        wizard.getModel().setValue("number", source.getKey() + "c");
        wizard.getControl("btnok").click();
        assertTrue(wizard.isClosed(), wizard.getMessages().toString());
        RepositoryService repository = ServiceFactory.getService(WorkflowService.class).getRepositoryService();
        ModelEntity copy = repository.getModel((Long) wizard.getReturnData());
        assertEquals(source.getKey() + "c", copy.getKey());
        // The copy's BPMN resource still contains the end event, so the graph was carried over.
        assertTrue(repository.getResourceById(copy.getBPMNXMLID()).getData().contains("EndNoneEvent"));
    }

    @Test
    void aCategoryIsGivenToTheSelectedModelsAndDeleted() {
        // Entity name used exactly as stored.
        DynamicObject category = BusinessDataServiceHelper.newDynamicObject("wf_processcagetory");
        category.set("number", "cat" + System.nanoTime());
        category.set("name", new OrmLocaleValue("请假类"));
        SaveServiceHelper.save(new DynamicObject[] {category});
        ModelEntity model = model(true);
        ListView view = listWith(model);
        view.getControl("toolbarap").itemClick("procategory", "procategory");
        FormView dialog = lastShown(view);
        // The category is chosen by its primary key.
        dialog.getModel().setValue("procategory", category.getPkValue());
        dialog.getControl("btnok").click();
        assertTrue(dialog.isClosed());
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(model.getId(), "wf_model");
        // The model's category column stores the category's primary key as a string, and the
        // deploy file includes the category number.
        assertEquals(String.valueOf(category.getPkValue()), stored.getString("category"));
        DeployFile file = ServiceFactory.getService(WorkflowService.class).getRepositoryService().getDeployModel(model.getId());
        assertTrue(file.getFileContent().contains(category.getString("number")), file.getFileContent());

        // The dialog is reopened with the same category; delete then removes the category record
        // itself.
        view.getControl("toolbarap").itemClick("procategory", "procategory");
        dialog = lastShown(view);
        dialog.getModel().setValue("procategory", category.getPkValue());
        dialog.getControl("btndelete").click();
        assertFalse(QueryServiceHelper.exists("wf_processcagetory", category.getPkValue()));
    }
}
