package kd.bos.workflow.engine.impl.scheme.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * How one scheme's process differs from another's: the nodes only the other has (added) and those only the first has (removed).
 */
public class ProcessDiffResult implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Both lists start empty rather than null, so a result with no differences can be read without
     * null checks. The setters may replace them with any list, null included.
     */
    private List<NodeInfo> addedNodes = new ArrayList<>();
    private List<NodeInfo> removedNodes = new ArrayList<>();

    public List<NodeInfo> getAddedNodes() {
        return addedNodes;
    }

    public void setAddedNodes(List<NodeInfo> addedNodes) {
        this.addedNodes = addedNodes;
    }

    public List<NodeInfo> getRemovedNodes() {
        return removedNodes;
    }

    public void setRemovedNodes(List<NodeInfo> removedNodes) {
        this.removedNodes = removedNodes;
    }
}
