/*
 * Node that people handle, adding the bill it shows (entity number and id, both strings) and the
 * decisions offered there; approval and voting nodes extend it.
 */
package kd.bos.workflow.engine.dynprocess.freeflow;

import java.util.ArrayList;
import java.util.List;

/**
 * A node people handle: the bill it shows and the decisions offered.
 */
public class WFUserTask extends WFFlowNode {

    private static final long serialVersionUID = 1L;
    private String entityNumber;
    private String entityId;
    /**
     * Starts empty. getDecisionOptions returns the live list, and setDecisionOptions replaces it
     * and accepts null.
     */
    private List<WFDecisionOption> decisionOptions = new ArrayList<>();

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public List<WFDecisionOption> getDecisionOptions() {
        return decisionOptions;
    }

    public void setDecisionOptions(List<WFDecisionOption> decisionOptions) {
        this.decisionOptions = decisionOptions;
    }
}
