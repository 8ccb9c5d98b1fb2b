/*
 * Serializable pair naming one node a decision may reject to, by item id and display name, both
 * plain strings with no checks.
 */
package kd.bos.workflow.engine.dynprocess.freeflow;

import java.io.Serializable;

/**
 * A node a decision can reject to.
 */
public class WFRejectNodesModel implements Serializable {

    private static final long serialVersionUID = 1L;
    private String itemId;
    private String name;

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
