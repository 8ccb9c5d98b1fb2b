package kd.bos.workflow.bpmn.diff.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import kd.bos.workflow.bpmn.diff.DiffConstants;

/**
 * Patches of process JSON: a configuration scheme stores only what differs from its parent's
 * JSON, and applyPatch lays such a patch over the parent.
 * <p>
 * In a patch, objects are merged field by field unless marked {@value DiffConstants#INDEPENDENT}
 * (then they replace); list items are matched by their unique key (shapes by resourceId), an item
 * with {@value DiffConstants#ACTION} "remove" removes its match, and a list whose first item has
 * {@value DiffConstants#ACTION} "clear-add" replaces the whole list with the items after it.
 */
public final class BpmnDiffUtil {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * fixIds leaves the items of these lists as they are.
	 */
	private static final Set<String> STRUCTURAL_LISTS = new HashSet<>();

	static {
		STRUCTURAL_LISTS.add(DiffConstants.CHILD_SHAPES);
		STRUCTURAL_LISTS.add(DiffConstants.ITEM_OUTGOING);
		STRUCTURAL_LISTS.add("dockers");
	}

	private BpmnDiffUtil() {
	}

	/**
	 * A new id for an element of the named list property, e.g. "decisionOptions_3f2a…".
	 */
	public static String getListElementId(String field) {
		// Takes 16 hex digits of a random UUID. The new id is not checked against ids already in
		// the list.
		return field + "_" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
	}

	/**
	 * The field that tells the items of a list property apart: resourceId for shapes, itemId for
	 * node selections, id otherwise.
	 */
	public static String getListElementUniqueKey(String property) {
		if (DiffConstants.CHILD_SHAPES.equals(property) || DiffConstants.ITEM_OUTGOING.equals(property)) {
			return DiffConstants.RESOURCE_ID;
		}
		if (DiffConstants.ITEM_REJECTOPTIONS.equals(property)) {
			return "itemId";
		}
		return DiffConstants.ATTRIBUTE_ID;
	}

	/**
	 * Parses JSON text; null for empty or unreadable text.
	 */
	public static JsonNode getNode(String json) {
		// Unreadable text is treated like no text, so a broken patch applies as no patch.
		if (json == null || json.trim().isEmpty()) {
			return null;
		}
		try {
			return MAPPER.readTree(json);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Marks an object of a patch so that it replaces its counterpart instead of being merged.
	 */
	public static void markAsIndependent(Map<String, Object> element) {
		element.put(DiffConstants.INDEPENDENT, Boolean.TRUE);
	}

	public static JsonNode applyPatch(String source, String patch) {
		return applyPatch(getNode(source), patch);
	}

	/**
	 * A copy of the source with the patch laid over it; the source itself is left as it is.
	 */
	public static JsonNode applyPatch(JsonNode source, String patch) {
		JsonNode patchNode = getNode(patch);
		if (source == null) {
			// Without a source, the patch itself is the result, with its markers removed.
			return patchNode == null ? null : clean(patchNode.deepCopy());
		}
		// Works on a copy because merging and clean change the tree in place.
		JsonNode target = source.deepCopy();
		// If the patch or the source is not an object, the copy is returned unchanged apart from
		// clean.
		if (patchNode != null && patchNode.isObject() && target.isObject()) {
			mergeObject((ObjectNode) target, (ObjectNode) patchNode);
		}
		return clean(target);
	}

	private static void mergeObject(ObjectNode target, ObjectNode patch) {
		Iterator<Map.Entry<String, JsonNode>> fields = patch.fields();
		while (fields.hasNext()) {
			Map.Entry<String, JsonNode> field = fields.next();
			String name = field.getKey();
			JsonNode value = field.getValue();
			JsonNode current = target.get(name);
			// An object marked independent falls through to the last branch and replaces its
			// counterpart whole.
			if (value.isObject() && current != null && current.isObject() && !isIndependent(value)) {
				mergeObject((ObjectNode) current, (ObjectNode) value);
			} else if (value.isArray() && current != null && current.isArray() && isObjectList(value)) {
				target.set(name, mergeList((ArrayNode) current, (ArrayNode) value, getListElementUniqueKey(name)));
			} else {
				// This also covers scalars, a JSON null and a change of type: the patch value
				// replaces what was there.
				target.set(name, value.deepCopy());
			}
		}
	}

	private static ArrayNode mergeList(ArrayNode target, ArrayNode patch, String key) {
		int start = 0;
		// The clear-add item is only a marker and is not added. The caller stores the new array
		// back with set.
		if (patch.size() > 0 && DiffConstants.ACTION_CLEAR_ADD.equals(patch.get(0).path(DiffConstants.ACTION).asText())) {
			target = MAPPER.createArrayNode();
			start = 1;
		}
		for (int i = start; i < patch.size(); i++) {
			JsonNode item = patch.get(i);
			// An item without the key matches nothing, so it is appended, or ignored if it is a
			// remove.
			String id = item.path(key).asText(null);
			int index = indexOf(target, key, id);
			if (DiffConstants.ACTION_REMOVE.equals(item.path(DiffConstants.ACTION).asText())) {
				if (index >= 0) {
					target.remove(index);
				}
			} else if (index >= 0 && item.isObject() && !isIndependent(item)) {
				mergeObject((ObjectNode) target.get(index), (ObjectNode) item);
			} else if (index >= 0) {
				target.set(index, item.deepCopy());
			} else {
				target.add(item.deepCopy());
			}
		}
		return target;
	}

	/**
	 * Only the first item with the key is found, so when keys repeat, the later items are never
	 * merged or removed.
	 */
	private static int indexOf(ArrayNode list, String key, String id) {
		if (id == null) {
			return -1;
		}
		for (int i = 0; i < list.size(); i++) {
			if (id.equals(list.get(i).path(key).asText(null))) {
				return i;
			}
		}
		return -1;
	}

	private static boolean isIndependent(JsonNode node) {
		return node.path(DiffConstants.INDEPENDENT).asBoolean(false);
	}

	private static boolean isObjectList(JsonNode list) {
		for (JsonNode item : list) {
			if (!item.isObject()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Drops the patch markers from the merged JSON.
	 */
	private static JsonNode clean(JsonNode node) {
		// Strips the markers at every depth, including any that came from the source.
		if (node.isObject()) {
			ObjectNode object = (ObjectNode) node;
			object.remove(DiffConstants.ACTION);
			object.remove(DiffConstants.INHERIT);
			object.remove(DiffConstants.INDEPENDENT);
			object.elements().forEachRemaining(BpmnDiffUtil::clean);
		} else if (node.isArray()) {
			node.elements().forEachRemaining(BpmnDiffUtil::clean);
		}
		return node;
	}

	/**
	 * Gives every object item of a list property (shape lists aside) a unique key of its own where
	 * it has none or shares one, so later patches can name each item.
	 */
	public static String fixArrayElementId(String graphJson) {
		JsonNode root = getNode(graphJson);
		if (root == null) {
			// Empty or unreadable JSON comes back unchanged. Otherwise the tree is written out
			// again, so the formatting may change.
			return graphJson;
		}
		fixIds(root, null);
		return root.toString();
	}

	private static void fixIds(JsonNode node, String property) {
		if (node.isObject()) {
			List<String> names = new ArrayList<>();
			node.fieldNames().forEachRemaining(names::add);
			for (String name : names) {
				fixIds(node.get(name), name);
			}
		} else if (node.isArray()) {
			// Arrays directly inside arrays have no property name and are left as they are.
			if (property != null && !STRUCTURAL_LISTS.contains(property) && isObjectList(node)) {
				String key = getListElementUniqueKey(property);
				Set<String> seen = new HashSet<>();
				for (JsonNode item : node) {
					String id = item.path(key).asText(null);
					// an itemId names a node, so a repeated one is kept; only a missing one is given
					boolean repeated = !seen.add(id) && !"itemId".equals(key);
					// The first item with a key keeps it. Later repeats and items with an empty or
					// missing key get a new key, which is added to seen.
					if (id == null || id.isEmpty() || repeated) {
						String newId = getListElementId(property);
						((ObjectNode) item).put(key, newId);
						seen.add(newId);
					}
				}
			}
			// Items are visited with no property, so their own list fields are checked under their
			// own names.
			for (JsonNode item : node) {
				fixIds(item, null);
			}
		}
	}

}
