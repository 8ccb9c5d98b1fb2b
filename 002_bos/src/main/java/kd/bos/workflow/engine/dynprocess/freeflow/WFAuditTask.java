package kd.bos.workflow.engine.dynprocess.freeflow;

/**
 * An approval node: may a rejection return to it, and may it reject dynamically.
 */
public class WFAuditTask extends WFUserTask {

    private static final long serialVersionUID = 1L;
    /**
     * Both flags default to false, so a new node allows neither going back after rejection nor
     * dynamic rejection.
     */
    private boolean allowRejectAndGoBack;
    private boolean dynamicReject;

    public boolean isAllowRejectAndGoBack() {
        return allowRejectAndGoBack;
    }

    public void setAllowRejectAndGoBack(boolean allowRejectAndGoBack) {
        this.allowRejectAndGoBack = allowRejectAndGoBack;
    }

    public boolean isDynamicReject() {
        return dynamicReject;
    }

    public void setDynamicReject(boolean dynamicReject) {
        this.dynamicReject = dynamicReject;
    }
}
