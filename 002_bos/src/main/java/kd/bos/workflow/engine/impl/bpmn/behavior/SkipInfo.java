package kd.bos.workflow.engine.impl.bpmn.behavior;

/**
 * Whether a node is passed without work, why (see SkipReason), with which execution type it is
 * recorded, and whether it is the first manual node of the process.
 */
public class SkipInfo {

    private boolean skip;
    private String skipReason;
    /**
     * The recorded execution type is "skip" until it is set otherwise.
     */
    private String executionType = "skip";
    private boolean firstNode;

    /**
     * The reason starts as null and firstNode as false.
     */
    public SkipInfo(boolean skip) {
        this.skip = skip;
    }

    public boolean isSkip() {
        return skip;
    }

    public void setSkip(boolean skip) {
        this.skip = skip;
    }

    public String getSkipReason() {
        return skipReason;
    }

    public void setSkipReason(String skipReason) {
        this.skipReason = skipReason;
    }

    public String getExecutionType() {
        return executionType;
    }

    public void setExecutionType(String executionType) {
        this.executionType = executionType;
    }

    public boolean isFirstNode() {
        return firstNode;
    }

    public void setFirstNode(boolean firstNode) {
        this.firstNode = firstNode;
    }
}
