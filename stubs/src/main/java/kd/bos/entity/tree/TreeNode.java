// Stand-in for the host platform: a node of a tree control.
package kd.bos.entity.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TreeNode implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String parentid;
    private String text;
    private boolean isOpened;
    private List<TreeNode> children;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean getIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    /** Builds a tree from nested maps: each map has an id, a name and a list of child maps. */
    @SuppressWarnings("unchecked")
    public static TreeNode Parse(String parentId, java.util.Map<String, Object> map, String idKey, String nameKey, String itemsKey) {
        TreeNode node = new TreeNode(parentId, String.valueOf(map.get(idKey)), map.get(nameKey) == null ? null : String.valueOf(map.get(nameKey)));
        Object items = map.get(itemsKey);
        if (items instanceof List) {
            for (Object child : (List<Object>) items) {
                if (child instanceof java.util.Map) {
                    node.addChild(Parse(node.getId(), (java.util.Map<String, Object>) child, idKey, nameKey, itemsKey));
                }
            }
        }
        return node;
    }

    /** Finds the node with the id within the given depth below this one. */
    public TreeNode getTreeNode(String nodeId, int depth) {
        if (nodeId != null && nodeId.equals(id)) {
            return this;
        }
        if (depth <= 0 || children == null) {
            return null;
        }
        for (TreeNode c : children) {
            TreeNode hit = c.getTreeNode(nodeId, depth - 1);
            if (hit != null) {
                return hit;
            }
        }
        return null;
    }
}
