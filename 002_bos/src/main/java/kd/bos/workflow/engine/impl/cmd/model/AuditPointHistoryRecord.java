package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;

/**
 * One audit point of an approval as recorded: its order, check result and, on failure, the reason.
 */
public class AuditPointHistoryRecord implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Every field is an object type, so an unset value reads as null, not zero or false. Check
     * auditPointSeq for null before sorting by it.
     */
    private String type;
    private Integer auditPointSeq;
    private String displayName;
    private String checkResult;
    private String failedReason;
    private Long assigneeId;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Integer getAuditPointSeq() {
        return auditPointSeq;
    }

    public void setAuditPointSeq(Integer auditPointSeq) {
        this.auditPointSeq = auditPointSeq;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getCheckResult() {
        return checkResult;
    }

    public void setCheckResult(String checkResult) {
        this.checkResult = checkResult;
    }

    public String getFailedReason() {
        return failedReason;
    }

    public void setFailedReason(String failedReason) {
        this.failedReason = failedReason;
    }

    public Long getAssigneeId() {
        return assigneeId;
    }

    public void setAssigneeId(Long assigneeId) {
        this.assigneeId = assigneeId;
    }
}
