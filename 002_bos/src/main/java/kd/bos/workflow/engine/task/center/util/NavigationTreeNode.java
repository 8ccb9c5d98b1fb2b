/*
 * Holds one navigation-bar item as a serializable bean that nests through its children list.
 * Navigationutils fills these nodes recursively from navigation entities. Ids are kept as Strings,
 * exactly as the conversion writes them.
 */
package kd.bos.workflow.engine.task.center.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One item of the task centre's navigation tree (a task category, folder or message type) with its count and children.
 */
public class NavigationTreeNode implements Serializable {

    /**
     * Because the children list is serialized with the node, a whole subtree is written or read in
     * one step.
     */
    private static final long serialVersionUID = 1L;
    private String id;
    private String parentId;
    private String number;
    private String name;
    /**
     * The count is a boxed Integer, so a node may carry no count at all (null) rather than zero.
     */
    private Integer count;
    private String imgSrc;
    private String hoverImgSrc;
    /**
     * Children start as an empty list, so a new node can be walked without a null check.
     * setChildren replaces that list with whatever list it is given, null included. getChildren
     * returns that same list, so changes made by the caller change this node.
     */
    private List<NavigationTreeNode> children = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public String getImgSrc() {
        return imgSrc;
    }

    public void setImgSrc(String imgSrc) {
        this.imgSrc = imgSrc;
    }

    public String getHoverImgSrc() {
        return hoverImgSrc;
    }

    public void setHoverImgSrc(String hoverImgSrc) {
        this.hoverImgSrc = hoverImgSrc;
    }

    public List<NavigationTreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<NavigationTreeNode> children) {
        this.children = children;
    }
}
