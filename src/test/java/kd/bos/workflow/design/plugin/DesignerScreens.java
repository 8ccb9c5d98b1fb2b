/*
 * Test helpers that open the workflow designer form the way the host does and then drive it with
 * client calls. model saves a new model whose graph_json resource is the default workflow diagram.
 * designer opens the designer form on that model's id and sends the load call. After load, ide and
 * cell read the diagram from the designer's IDE plug-in. insert and configure send further client
 * calls and return the new cell, or the page the designer showed last. child opens any form as a
 * child page of another page.
 */
package kd.bos.workflow.design.plugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.bpmn.graph.model.GraphCell;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntityImpl;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/** The designer screens as the host opens them: from their form metadata, driven by the client's calls. */
final class DesignerScreens {

    private DesignerScreens() {
    }

    /** A saved audit-flow model of the designer's default process. */
    static ModelEntity model(String keyPrefix) {
        ModelEntity model = new ModelEntityImpl();
        // The nanoTime suffix gives each saved model its own key, so repeated calls in one run
        // never share a key.
        model.setKey(keyPrefix + System.nanoTime());
        model.setName("设计流程");
        model.setType("AuditFlow");
        model.setEntraBill("bos_user");
        Map<String, Object> resources = new HashMap<>();
        // The stored graph_json is the default workflow BPMN model encoded as JSON, so a new model
        // already has a diagram; the two-argument designer may still open it under another model
        // type.
        resources.put("graph_json", GraphCodecUtils.convertBpmnModelToJSON(
                GraphCodecUtils.getDefaultBpmnModel(GraphCodecUtils.MODELTYPE_WORKFLOW, null)));
        ServiceFactory.getService(WorkflowService.class).getRepositoryService().saveModel(model, resources);
        return model;
    }

    /** The designer opened on the model, its diagram loaded as the client asks for it. */
    static FormView designer(ModelEntity model) {
        return designer(model, GraphCodecUtils.MODELTYPE_WORKFLOW);
    }

    /**
     * Plug-ins are bound before open, and open must succeed. Then load is sent with the model id,
     * as the client does; the graph model that ide exposes is read only after this call.
     */
    static FormView designer(ModelEntity model, String modelType) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("ide_workflowdesigner");
        p.setCustomParam("id", String.valueOf(model.getId()));
        p.setCustomParam("model_type", modelType);
        FormView view = new FormView(p);
        view.bindPlugins();
        assertTrue(view.open());
        call(view, "load", "modelId", String.valueOf(model.getId()));
        return view;
    }

    /**
     * pairs alternate key and value. An odd count throws ArrayIndexOutOfBoundsException at pairs[i
     * + 1], and a non-String key throws ClassCastException. For example, call(v, "change", "type",
     * "BillTask", "itemId", id) sends {type=BillTask, itemId=id} to the workflowdesigner control.
     */
    static void call(FormView designer, String call, Object... pairs) {
        Map<String, Object> args = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            args.put((String) pairs[i], pairs[i + 1]);
        }
        designer.getControl("workflowdesigner").clientCall(call, args);
    }

    static WorkflowDesignerIDEPlugin ide(FormView designer) {
        return plugin(designer, WorkflowDesignerIDEPlugin.class);
    }

    /**
     * Returns the first bound plug-in that is an instance of the type; findFirst().get() throws
     * NoSuchElementException when none is bound.
     */
    static <T> T plugin(FormView view, Class<T> type) {
        return type.cast(view.getService(FormViewPluginProxy.class).getPlugIns().stream()
                .filter(type::isInstance).findFirst().get());
    }

    /**
     * Only the root cell's direct child shapes are searched, and the first whose stencil id equals
     * the argument wins. If none matches, get() throws NoSuchElementException.
     */
    static GraphCell cell(FormView designer, String stencil) {
        return ide(designer).getGraphModel().getRootCell().getChildShapes().stream()
                .filter(c -> stencil.equals(c.getStencil().getId())).findFirst().get();
    }

    /** The client inserts a node of the stencil; the diagram's cell of it. */
    static GraphCell insert(FormView designer, String stencil) {
        // The map mirrors what the client sends for a new node: id "node_" plus nanoTime, and
        // style "ierp.bpmn.<stencil>;", for example "ierp.bpmn.AutoTask;". The returned cell is
        // looked up in the graph model by that same id.
        Map<String, Object> cell = new HashMap<>();
        String id = "node_" + System.nanoTime();
        cell.put("resourceId", id);
        cell.put("stencil", java.util.Collections.singletonMap("id", stencil));
        cell.put("style", "ierp.bpmn." + stencil + ";");
        call(designer, "insertCells", "cell", cell);
        return ide(designer).getGraphModel().getGraphCell(id);
    }

    /** The client selects the item: the configure page the designer opens for it. */
    static FormView configure(FormView designer, String type, String itemId) {
        // The configure page is taken as the last entry of the designer's shown forms. This needs
        // the change call to have shown a page; if the list is empty, get(-1) throws.
        call(designer, "change", "type", type, "itemId", itemId);
        return (FormView) SessionManager.getCurrent().getView(
                designer.getShownForms().get(designer.getShownForms().size() - 1).getPageId());
    }

    /** A form opened as a child of the page, with the plug-ins of its form metadata. */
    static FormView child(FormView parent, String formId, Object... params) {
        // params alternate name and value, with the same rules as call. The parent page id ties
        // the new view to the given page.
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        for (int i = 0; i < params.length; i += 2) {
            p.setCustomParam((String) params[i], params[i + 1]);
        }
        p.setParentPageId(parent.getPageId());
        FormView view = new FormView(p);
        view.bindPlugins();
        assertTrue(view.open());
        return view;
    }
}
