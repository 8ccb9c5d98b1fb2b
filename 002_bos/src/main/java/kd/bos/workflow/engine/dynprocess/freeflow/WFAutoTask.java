package kd.bos.workflow.engine.dynprocess.freeflow;

/**
 * A node the system handles by itself (runs a service or an operation).
 */
public class WFAutoTask extends WFFlowNode {

    private static final long serialVersionUID = 1L;
    /**
     * Starts null; the setter accepts any value, including null.
     */
    private String entityNumber;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }
}
