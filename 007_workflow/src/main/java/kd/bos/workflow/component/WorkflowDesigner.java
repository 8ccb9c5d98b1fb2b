package kd.bos.workflow.component;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.workflow.design.graph.model.GraphModel;
import kd.bos.workflow.design.plugin.model.Directive;

/**
 * The process designer control. The server side keeps the graph model of the open diagram and
 * what the client last sent (its content); every drawing instruction goes to the client as a
 * method call of this control.
 */
public class WorkflowDesigner extends Control {

	private GraphModel graphModel;

	private Map<String, Object> content = new HashMap<>();

	/** Builds the graph model of the diagram from the model json. */
	public void initGraphModel(String modelType, String modelJson) {
		this.graphModel = new GraphModel(modelType, modelJson);
	}

	public GraphModel getGraphModel() {
		return graphModel;
	}

	/**
	 * What the client holds: the diagram as graph_json. Until the client sends its own, that is
	 * the graph model's json.
	 */
	public Map<String, Object> getContent() {
		if (!content.containsKey("graph_json") && graphModel != null) {
			Map<String, Object> current = new HashMap<>(content);
			current.put("graph_json", graphModel.getBpmnModelJson());
			return current;
		}
		return content;
	}

	/** The client sent its content (on save). */
	public void setContent(Map<String, Object> content) {
		this.content = content == null ? new HashMap<>() : content;
	}

	private void invoke(IFormView target, String method, Object... args) {
		IFormView v = target != null ? target : getView();
		if (v == null) {
			return;
		}
		IClientViewProxy proxy = v.getService(IClientViewProxy.class);
		if (proxy != null) {
			proxy.invokeControlMethod(getKey(), method, args);
		}
	}

	/** Opens the diagram of the given type with the designer's init data. */
	public void open(String type, Map<String, Object> data) {
		invoke(null, "open", type, data);
	}

	public void selectProcess(IFormView view) {
		invoke(view, "selectProcess");
	}

	public void selectNode(IFormView view, String itemId) {
		invoke(view, "selectNode", itemId);
	}

	public void notify(String type, Map<String, Object> params, IFormView view) {
		invoke(view, "notify", type, params);
	}

	/** Sets a property of an item on the client's diagram. */
	public void updateProperty(Directive directive) {
		invoke(directive.getView(), "updateProperty", directive.toMap());
	}

	public void changeStyle(String itemId, IFormView view, String newStyle) {
		invoke(view, "changeStyle", itemId, newStyle);
	}

	/**
	 * Adds a node to the client's diagram: its base type, stencil key, name, style, and whether it
	 * holds other nodes.
	 */
	public void addNodeToDiagram(String baseType, String key, String name, String style, boolean container) {
		invoke(null, "addNodeToDiagram", baseType, key, name, style, container);
	}

	/** The copied cells passed the checks: the client pastes them. */
	public void pasteUICells(IFormView view) {
		invoke(view, "pasteUICells");
	}

	public void shrinkConfigurePanel(IFormView view) {
		invoke(view, "shrinkConfigurePanel");
	}

	public void renderTooltipData(Map<String, Object> data) {
		invoke(null, "renderTooltipData", data);
	}

	/** Forgets the records the client keeps of the shown diagram, before another is loaded. */
	public void cleanRecordsState() {
		content = new HashMap<>();
		invoke(null, "cleanRecordsState");
	}
}
