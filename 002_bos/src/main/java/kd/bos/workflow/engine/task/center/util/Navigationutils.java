/*
 * Converts navigation entities into tree nodes depth-first. getNavigationNodes maps each entity
 * through toNode, and toNode copies the entity's fields and calls getNavigationNodes on the
 * entity's children. The resulting node tree mirrors the entity tree.
 */
package kd.bos.workflow.engine.task.center.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterNavigationEntity;

/**
 * Turns the task centre's navigation entities into the tree nodes the navigation bar shows.
 */
public class Navigationutils {

    private Navigationutils() {
    }

    public static List<NavigationTreeNode> getNavigationNodes(List<TaskCenterNavigationEntity> entities) {
        List<NavigationTreeNode> nodes = new ArrayList<>();
        // A null list gives an empty list. This also ends the recursion for an entity whose
        // children are null.
        if (entities == null) {
            return nodes;
        }
        for (TaskCenterNavigationEntity entity : entities) {
            nodes.add(toNode(entity));
        }
        return nodes;
    }

    private static NavigationTreeNode toNode(TaskCenterNavigationEntity entity) {
        NavigationTreeNode node = new NavigationTreeNode();
        // A null id stays null. The parent id, by contrast, always passes through String.valueOf
        // with no null check.
        node.setId(entity.getId() == null ? null : String.valueOf(entity.getId()));
        node.setParentId(String.valueOf(entity.getParentid()));
        node.setNumber(entity.getNumber());
        Object name = entity.getName();
        // The name may be an ILocaleString, which is read through getLocaleValue, or any other
        // object, which is taken by toString; null stays null.
        node.setName(name instanceof ILocaleString ? ((ILocaleString) name).getLocaleValue()
                : (name == null ? null : name.toString()));
        node.setCount(entity.getCount());
        node.setImgSrc(entity.getImgSrc());
        node.setHoverImgSrc(entity.getHoverImgSrc());
        node.setChildren(getNavigationNodes(entity.getChildren()));
        return node;
    }
}
