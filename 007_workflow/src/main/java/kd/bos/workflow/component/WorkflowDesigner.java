package kd.bos.workflow.component;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.workflow.bpmn.graph.model.GraphCell;
import kd.bos.workflow.bpmn.graph.model.GraphItem;
import kd.bos.workflow.design.graph.model.GraphModel;
import kd.bos.workflow.design.plugin.AbstractWorkflowDesignerPlugin;
import kd.bos.workflow.design.plugin.IWorkflowDesigner;
import kd.bos.workflow.design.plugin.model.Directive;

/**
 * The process designer control. The server side keeps the graph model of the open diagram and
 * what the client last sent (its content); every drawing instruction goes to the client as a
 * method call of this control. The client's calls come back through {@link #clientCall} and go
 * to the page's {@link IWorkflowDesigner} plug-ins.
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
		// Returns a copy with graph_json added. The held content stays without it, so later calls
		// reflect the current graph model.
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
		// A null target falls back to this control's view. With no view or proxy, the instruction
		// is dropped.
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

	/**
	 * A call of the client, with its JSON arguments:
	 * load {modelId ...} (the open parameters), change {type, itemId, params},
	 * expandedConfigurePanel {type, itemId}, insertCells {cell} or {edge, sourceId, target, type},
	 * connect {edge, sourceId, targetId}, splitEdge {edge, newEdge}, removeCells {cells: [ids]},
	 * parentChanged {parentId, changed}, beforePaste {cells}, paste {cells},
	 * cacheModelJson {modelJson}, customEvent {type, param}. Inserted, connected and removed cells
	 * change the diagram's graph model first; then each designer plug-in of the page is told.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void clientCall(String call, Object args) {
		// Args that are not a map become an empty object, so every field read below is null.
		JSONObject a = args instanceof Map ? new JSONObject((Map<String, Object>) args) : new JSONObject();
		// The designer plug-ins in page order. The cell calls below need initGraphModel to have
		// run first.
		List<IWorkflowDesigner> designers = getDesignerPlugins();
		switch (call) {
		case "load":
			// open runs once per designer plug-in; with none, the client gets no open call.
			for (IWorkflowDesigner d : designers) {
				open("WorkflowModel", d.getDesignerInitData(a));
			}
			// the client's next request finds the diagram the designer plug-ins cached (their initialize rebuilds it);
			// the other plug-ins are not initialized again, so their listeners stay registered once
			designers.stream().filter(d -> d instanceof AbstractWorkflowDesignerPlugin).forEach(d -> ((IFormPlugin) d).initialize());
			break;
		case "change":
			designers.forEach(d -> d.change(a.getString("type"), a.getString("itemId"), mapOf(a.get("params"))));
			break;
		case "expandedConfigurePanel":
			designers.forEach(d -> d.expandedConfigurePanel(a));
			break;
		case "insertCells":
			if (a.containsKey("edge")) {
				// Cells always go under the root cell. Only the source's outgoing list is updated;
				// the target gets no incoming entry here.
				GraphCell edge = cell(a.get("edge"));
				GraphCell target = cell(a.get("target"));
				addCells(edge, target);
				link(a.getString("sourceId"), edge.getResourceId());
				designers.forEach(d -> d.afterInsertCells(edge, a.getString("sourceId"), target, a.getString("type")));
			} else {
				GraphCell inserted = cell(a.get("cell"));
				addCells(inserted);
				designers.forEach(d -> d.afterInsertCells(inserted));
			}
			break;
		case "connect":
			GraphCell edge = cell(a.get("edge"));
			addCells(edge);
			link(a.getString("sourceId"), edge.getResourceId());
			designers.forEach(d -> d.connect(edge, a.getString("sourceId"), a.getString("targetId")));
			break;
		case "splitEdge":
			GraphCell newEdge = cell(a.get("newEdge"));
			addCells(newEdge);
			// The old edge is the client's copy, not looked up in the model. Only the new edge is
			// added to the model.
			designers.forEach(d -> d.afterSplitEdge(cell(a.get("edge")), newEdge));
			break;
		case "removeCells":
			List<GraphCell> removed = new ArrayList<>();
			for (Object id : a.getJSONArray("cells")) {
				GraphCell c = graphModel.getGraphCell(String.valueOf(id));
				// Matched by GraphCell.equals. Ids that are not found, or not in the tree, are
				// left out of removed.
				if (c != null && remove(graphModel.getRootCell(), c)) {
					removed.add(c);
				}
			}
			// Reindexed once after all removals, even if none happened.
			graphModel.reindex();
			designers.forEach(d -> d.afterRemoveCells(removed));
			break;
		case "parentChanged":
			// The values of changed are not checked to be strings.
			designers.forEach(d -> d.afterParentChanged(a.getString("parentId"), (Map<String, String>) (Map<?, ?>) mapOf(a.get("changed"))));
			break;
		case "beforePaste":
			// cells(a) runs once per plug-in, so each plug-in gets its own copies.
			designers.forEach(d -> d.beforePasteCells(cells(a)));
			break;
		case "paste":
			designers.forEach(d -> d.afterPasteCells(cells(a)));
			break;
		case "cacheModelJson":
			designers.forEach(d -> d.cacheModelJson(a.getString("modelJson")));
			break;
		case "customEvent":
			designers.forEach(d -> d.handleCustomEvent(a.getString("type"), mapOf(a.get("param"))));
			break;
		default:
			// Unknown call names fail instead of being ignored.
			throw new IllegalArgumentException("unknown designer call " + call);
		}
	}

	private List<IWorkflowDesigner> getDesignerPlugins() {
		List<IWorkflowDesigner> designers = new ArrayList<>();
		FormViewPluginProxy proxy = getView() == null ? null : getView().getService(FormViewPluginProxy.class);
		if (proxy != null) {
			for (IFormPlugin plugin : proxy.getPlugIns()) {
				if (plugin instanceof IWorkflowDesigner) {
					designers.add((IWorkflowDesigner) plugin);
				}
			}
		}
		return designers;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> mapOf(Object value) {
		// A new empty map each time, so callers may fill it without affecting other callers.
		return value instanceof Map ? (Map<String, Object>) value : new HashMap<>();
	}

	private static GraphCell cell(Object value) {
		// A round trip through JSON text turns the client's map into a GraphCell.
		return JSON.parseObject(JSON.toJSONString(value), GraphCell.class);
	}

	private static List<GraphCell> cells(JSONObject args) {
		return JSON.parseArray(JSON.toJSONString(args.get("cells")), GraphCell.class);
	}

	/** Adds the cells to the diagram (the process), and indexes them. */
	private void addCells(GraphCell... added) {
		for (GraphCell c : added) {
			graphModel.getRootCell().getChildShapes().add(c);
		}
		// Reindexed once, after all cells are in, so lookups by id find them.
		graphModel.reindex();
	}

	/** The source cell leads out over the edge. */
	private void link(String sourceId, String edgeId) {
		GraphCell source = graphModel.getGraphCell(sourceId);
		// An unknown source id leaves the model unchanged.
		if (source != null) {
			// The list is created with the first edge. The same edge id is not checked for
			// duplicates.
			if (source.getOutgoing() == null) {
				source.setOutgoing(new ArrayList<>());
			}
			source.getOutgoing().add(new GraphItem(edgeId));
		}
	}

	/**
	 * Depth-first. It stops at the first parent holding the cell, so only one occurrence is
	 * removed.
	 */
	private static boolean remove(GraphCell parent, GraphCell cell) {
		if (parent.getChildShapes() == null) {
			return false;
		}
		if (parent.getChildShapes().remove(cell)) {
			return true;
		}
		for (GraphCell child : parent.getChildShapes()) {
			if (remove(child, cell)) {
				return true;
			}
		}
		return false;
	}
}
