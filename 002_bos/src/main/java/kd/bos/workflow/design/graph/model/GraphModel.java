package kd.bos.workflow.design.graph.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.workflow.bpmn.graph.model.GraphCell;
import kd.bos.workflow.bpmn.graph.model.GraphItem;
import kd.bos.workflow.bpmn.graph.model.GraphStencil;
import kd.bos.workflow.design.plugin.model.StencilProperty;
import kd.bos.workflow.design.util.DesignerModelUtil;

/**
 * The process JSON the designer edits, as a tree of cells found by resourceId. Properties are
 * named by dotted paths into a cell's properties ("billSetting.formKey"), or by a property of the
 * cell's stencil (its key or name), which stands at the stencil property's group and name
 * ("expirebtn" at "expireModel.expirebtn"); the cell "node_1" (or the root's own id) is the process.
 */
public class GraphModel {

	public static final String ROOT_ID = "node_1";

	/**
	 * Holds the model type given to the constructor; placeOf needs it to look up stencil
	 * properties.
	 */
	private final String modeType;

	private final GraphCell rootCell;

	/**
	 * Keyed by resourceId; cells without an id are not indexed, and with duplicate ids the one
	 * indexed last wins (children after their parent).
	 */
	private final Map<String, GraphCell> cells = new HashMap<>();

	public GraphModel(String modelType, String modelJson) {
		this.modeType = modelType;
		// Null, empty or blank JSON, or JSON that parses to null, gives an empty root with the id
		// "node_1".
		GraphCell root = modelJson == null || modelJson.trim().isEmpty() ? null : JSON.parseObject(modelJson, GraphCell.class);
		if (root == null) {
			root = new GraphCell();
			root.setResourceId(ROOT_ID);
		}
		this.rootCell = root;
		index(root);
	}

	private void index(GraphCell cell) {
		if (cell.getResourceId() != null) {
			cells.put(cell.getResourceId(), cell);
		}
		// Every indexed cell gets non-null, map-typed properties, so putAt and the property
		// getters never meet null here.
		keepLiveProperties(cell);
		if (cell.getChildShapes() != null) {
			for (GraphCell child : cell.getChildShapes()) {
				index(child);
			}
		}
	}

	/** Indexes the tree's cells again (the same model, which open pages keep), after cells were added or taken out. */
	public void reindex() {
		// Cleared first so cells taken out of the tree drop out of the index.
		cells.clear();
		index(rootCell);
	}

	private static void keepLiveProperties(GraphCell cell) {
		if (cell.getProperties() == null) {
			// LinkedHashMap keeps the order properties were put in when the cell is written back
			// to JSON.
			cell.setProperties(new JSONObject(new LinkedHashMap<>()));
		} else if (!(cell.getProperties() instanceof JSONObject)) {
			// kept as a JSONObject so that JSON.toJSON hands the plug-ins the live properties
			cell.setProperties(new JSONObject(cell.getProperties()));
		}
	}

	public String getModeType() {
		return modeType;
	}

	public GraphCell getRootCell() {
		return rootCell;
	}

	public String getBpmnModelJson() {
		return JSON.toJSONString(rootCell);
	}

	/**
	 * The cell with the id; "node_1" is the process when no shape has that id.
	 */
	public GraphCell getGraphCell(String itemId) {
		GraphCell cell = cells.get(itemId);
		// Covers a root whose own id is not "node_1", or a root with no id, which index skipped.
		if (cell == null && ROOT_ID.equals(itemId)) {
			cell = rootCell;
		}
		return cell;
	}

	public Map<String, Object> getCellProperties(String itemId) {
		GraphCell cell = getGraphCell(itemId);
		return cell == null ? null : cell.getProperties();
	}

	public Object getRootCellProperty(String name) {
		// Takes a plain dotted path; no stencil lookup is done for the root.
		return valueAt(rootCell.getProperties(), name);
	}

	public Object getProperty(String itemId, String stencilType, String name) {
		GraphCell cell = getGraphCell(itemId);
		return cell == null ? null : valueAt(cell.getProperties(), placeOf(stencilType, name));
	}

	public void setProperty(String itemId, String stencilType, String name, Object value) {
		setProperty(itemId, stencilType, name, value, null);
	}

	/**
	 * Sets the property of the cell (made when missing, of the stencil type). With a properties
	 * object given, the value is set in that object, which is a part of the cell's settings.
	 */
	public void setProperty(String itemId, String stencilType, String name, Object value, JSONObject properties) {
		// With a properties object the itemId is not used and no cell is made.
		if (properties != null) {
			putAt(properties, placeOf(stencilType, name), value);
			return;
		}
		putAt(cellFor(itemId, stencilType).getProperties(), placeOf(stencilType, name), value);
	}

	/** The path of a property: its stencil property's group and name, else the name as given. */
	private String placeOf(String stencilType, String name) {
		StencilProperty property = DesignerModelUtil.getConfigProperty(modeType, stencilType, name);
		return property == null ? name : DesignerModelUtil.getPropertyPath(property.getGroupId(), property.getPropertyName());
	}

	public void setProperty(String itemId, String stencilType, String name, List<Map<String, Object>> value) {
		setProperty(itemId, stencilType, name, (Object) value, null);
	}

	public void setProperty(String itemId, String stencilType, String name, Map<String, Object> value) {
		setProperty(itemId, stencilType, name, (Object) value, null);
	}

	/**
	 * Sets name/value pairs: (name1, value1, name2, value2 …).
	 */
	public void setProperties(String itemId, String stencilType, Object... pairs) {
		setProperties(itemId, stencilType, null, pairs);
	}

	public void setProperties(String itemId, String stencilType, JSONObject properties, Object... pairs) {
		// A trailing name without a value is ignored; names pass through String.valueOf, so a null
		// name becomes "null".
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			setProperty(itemId, stencilType, String.valueOf(pairs[i]), pairs[i + 1], properties);
		}
	}

	public void deleteProperty(String itemId, String stencilType, String name) {
		GraphCell cell = getGraphCell(itemId);
		if (cell == null) {
			return;
		}
		name = placeOf(stencilType, name);
		// Only the last key is removed; when the parent path is missing or not a map nothing
		// happens. With no dot, substring(dot + 1) is the whole name.
		int dot = name.lastIndexOf('.');
		Object parent = dot < 0 ? cell.getProperties() : valueAt(cell.getProperties(), name.substring(0, dot));
		if (parent instanceof Map) {
			((Map<?, ?>) parent).remove(name.substring(dot + 1));
		}
	}

	public void deleteProperties(String itemId, String stencilType, String[] names) {
		for (String name : names) {
			deleteProperty(itemId, stencilType, name);
		}
	}

	/**
	 * Takes the drawing (bounds, dockers, style) of every cell from the given tree, the one the
	 * designer page shows now, matching cells by id.
	 */
	public void updateGraphGeometry(GraphCell graphRoot) {
		if (graphRoot == null) {
			return;
		}
		// An explicit stack walks the tree without recursion; order does not matter, since each
		// cell is handled alone.
		List<GraphCell> todo = new ArrayList<>();
		todo.add(graphRoot);
		while (!todo.isEmpty()) {
			GraphCell drawn = todo.remove(todo.size() - 1);
			// Drawn cells with unknown ids are skipped, and model cells absent from the drawing
			// keep their geometry.
			GraphCell cell = drawn.getResourceId() == null ? null : cells.get(drawn.getResourceId());
			if (cell != null) {
				cell.setBounds(drawn.getBounds());
				cell.setDockers(drawn.getDockers());
				cell.setStyle(drawn.getStyle());
			}
			if (drawn.getChildShapes() != null) {
				todo.addAll(drawn.getChildShapes());
			}
		}
	}

	/**
	 * Adds copies of pasted cells. A copy whose id is taken gets a free one (type name and number)
	 * and the flows among the pasted cells follow; a flow whose source or target was not pasted
	 * is left out, and then the returned tip says so (else null).
	 */
	public String cloneAndAddCells(List<GraphCell> pasted, IFormView view) {
		Map<String, String> newIds = new HashMap<>();
		List<GraphCell> copies = new ArrayList<>();
		for (GraphCell cell : pasted) {
			// A deep copy through a JSON round trip, so renaming never touches the pasted cells,
			// which isSourceAmong reads with their old ids.
			GraphCell copy = JSON.parseObject(JSON.toJSONString(cell), GraphCell.class);
			keepLiveProperties(copy);
			String oldId = copy.getResourceId();
			String type = copy.getStencil() == null ? "Cell" : copy.getStencil().getId();
			// The old id is kept when neither the model nor an earlier copy in this paste has it.
			// E.g. with "UserTask1" taken, a pasted "UserTask1" becomes "UserTask2" if that is
			// free.
			String newId = oldId != null && !cells.containsKey(oldId) && !newIds.containsValue(oldId) ? oldId : freeId(type, newIds);
			// Keyed by old id, so when two pasted cells share an id, the later mapping wins.
			newIds.put(oldId, newId);
			copies.add(copy);
		}
		List<String> dropped = new ArrayList<>();
		for (GraphCell copy : copies) {
			// A flow is dropped when its target was not pasted or no pasted cell lists it as
			// outgoing. This pass must run before renaming, as it compares old ids.
			if (copy.getTarget() != null && (!newIds.containsKey(copy.getTarget().getResourceId())
					|| !isSourceAmong(copy.getResourceId(), pasted))) {
				dropped.add(copy.getResourceId());
			}
		}
		for (GraphCell copy : copies) {
			if (dropped.contains(copy.getResourceId())) {
				continue;
			}
			if (copy.getTarget() != null) {
				copy.getTarget().setResourceId(newIds.get(copy.getTarget().getResourceId()));
			}
			if (copy.getOutgoing() != null) {
				// Links to cells not pasted, or to dropped flows, are removed before the remaining
				// ones are renamed.
				copy.getOutgoing().removeIf(out -> !newIds.containsKey(out.getResourceId()) || dropped.contains(out.getResourceId()));
				copy.getOutgoing().forEach(out -> out.setResourceId(newIds.get(out.getResourceId())));
			}
			String newId = newIds.get(copy.getResourceId());
			copy.setResourceId(newId);
			if (copy.getProperties().containsKey("itemId")) {
				copy.getProperties().put("itemId", newId);
			}
			// A sourceRef or targetRef is rewritten only when it names a pasted cell; other values
			// are left alone.
			for (String end : new String[] {"sourceRef", "targetRef"}) {
				Object ref = copy.getProperties().get(end);
				if (ref != null && newIds.containsKey(ref.toString())) {
					copy.getProperties().put(end, newIds.get(ref.toString()));
				}
			}
			// Copies go directly under the root, whatever their nesting in the pasted list.
			rootCell.getChildShapes().add(copy);
			// Indexed at once, so the next freeId call treats this id as taken.
			cells.put(newId, copy);
		}
		return dropped.isEmpty() ? null
				: ResManager.loadKDString("未同时复制连线两端的节点，这些连线未粘贴。", "GraphModel_1", "bos-wf-formplugin");
	}

	private static boolean isSourceAmong(String flowId, List<GraphCell> pasted) {
		for (GraphCell cell : pasted) {
			if (cell.getOutgoing() != null) {
				for (GraphItem out : cell.getOutgoing()) {
					if (flowId != null && flowId.equals(out.getResourceId())) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * The smallest n from 1 whose "type + n" neither the model nor this paste uses. E.g. with
	 * "UserTask1" and "UserTask2" taken, the result is "UserTask3".
	 */
	private String freeId(String type, Map<String, String> taken) {
		int n = 1;
		while (cells.containsKey(type + n) || taken.containsValue(type + n)) {
			n++;
		}
		return type + n;
	}

	private GraphCell cellFor(String itemId, String stencilType) {
		GraphCell cell = getGraphCell(itemId);
		if (cell == null) {
			cell = new GraphCell();
			cell.setResourceId(itemId);
			// A missing cell is made with the given stencil type and hung under the root.
			cell.setStencil(new GraphStencil(stencilType));
			cell.setProperties(new JSONObject(new LinkedHashMap<>()));
			rootCell.getChildShapes().add(cell);
			cells.put(itemId, cell);
		}
		return cell;
	}

	@SuppressWarnings("unchecked")
	private static Object valueAt(Map<String, Object> properties, String path) {
		Object current = properties;
		// Any step that is missing or not a map ends the walk with null.
		for (String part : path.split("\\.")) {
			if (!(current instanceof Map)) {
				return null;
			}
			current = ((Map<String, Object>) current).get(part);
		}
		return current;
	}

	@SuppressWarnings("unchecked")
	private static void putAt(Map<String, Object> properties, String path, Object value) {
		String[] parts = path.split("\\.");
		Map<String, Object> current = properties;
		for (int i = 0; i < parts.length - 1; i++) {
			Object next = current.get(parts[i]);
			// A missing or non-map step is replaced by a new object. E.g. a string at
			// "billSetting" is overwritten when "billSetting.formKey" is set.
			if (!(next instanceof Map)) {
				next = new JSONObject(new LinkedHashMap<>());
				current.put(parts[i], next);
			}
			current = (Map<String, Object>) next;
		}
		current.put(parts[parts.length - 1], value);
	}

}
