// Stand-in for the host platform: entity metadata helpers.
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;

public class EntityMetadataUtil {
    private EntityMetadataUtil() {
    }

    /** The entity's fields as a tree: each node has Id, Name and Items (its children). */
    public static Map<String, Object> getlistFieldTree(EntityMetadata metadata) {
        Map<String, Map<String, Object>> nodes = new HashMap<>();
        Map<String, Object> root = null;
        for (EntityItem<?> item : metadata.getItems()) {
            Map<String, Object> node = new LinkedHashMap<>();
            node.put("Id", item.getId());
            node.put("Name", item.getName() == null ? item.getKey() : item.getName().getLocaleValue());
            node.put("Items", new ArrayList<Map<String, Object>>());
            nodes.put(item.getId(), node);
            if (root == null) {
                root = node;
                continue;
            }
            Map<String, Object> parent = nodes.getOrDefault(item.getParentId(), root);
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> children = (List<Map<String, Object>>) parent.get("Items");
            children.add(node);
        }
        return root == null ? new LinkedHashMap<>() : root;
    }
}
