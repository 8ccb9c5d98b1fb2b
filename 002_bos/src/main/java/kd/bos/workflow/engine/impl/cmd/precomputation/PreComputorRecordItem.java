/*
 * Holds one pre-computation record item as a plain mutable bean: a node's id, name, type and
 * status, its assignees, an audit number, a business key, error details and a list of next node
 * ids. Every getter returns its field as stored, and every setter overwrites it without checks.
 * All fields therefore stay null until set.
 */
package kd.bos.workflow.engine.impl.cmd.precomputation;

import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.precomputor.IPreComputorRecordItem;

public class PreComputorRecordItem implements IPreComputorRecordItem {

    private static final long serialVersionUID = -5757863880069460314L;
    /**
     * A boxed Boolean has three states: true, false, or null when never set, so callers that unbox
     * it must handle null.
     */
    private Boolean isNormal;
    private String nodeId;
    private ILocaleString nodeName;
    /**
     * Assignees are kept as a list of Long values, separate from the localized assignee name
     * below.
     */
    private List<Long> assignee;
    private ILocaleString assigneeName;
    private String nodeType;
    private String status;
    private String auditNumber;
    private String bizIdentifyKey;

    // 异常
    private String errType;
    /**
     * The error message is localized, while exceptionMsg next to it is a plain string.
     */
    private ILocaleString errMsg;
    private String exceptionMsg;

    private List<String> nextNodeId;

    @Override
    public Boolean getIsNormal() {
        // Returns null if setIsNormal was never called.
        return isNormal;
    }

    @Override
    public void setIsNormal(Boolean isNormal) {
        this.isNormal = isNormal;
    }

    @Override
    public String getNodeId() {
        return nodeId;
    }

    @Override
    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    @Override
    public ILocaleString getNodeName() {
        return nodeName;
    }

    @Override
    public void setNodeName(ILocaleString nodeName) {
        this.nodeName = nodeName;
    }

    @Override
    public List<Long> getAssignee() {
        return assignee;
    }

    @Override
    public void setAssignee(List<Long> assignee) {
        // Stores the caller's list itself rather than a copy, so later changes through either
        // reference show up on both sides.
        this.assignee = assignee;
    }

    @Override
    public ILocaleString getAssigneeName() {
        return assigneeName;
    }

    @Override
    public void setAssigneeName(ILocaleString assigneeName) {
        this.assigneeName = assigneeName;
    }

    @Override
    public String getNodeType() {
        return nodeType;
    }

    @Override
    public void setNodeType(String nodeType) {
        this.nodeType = nodeType;
    }

    @Override
    public String getStatus() {
        return status;
    }

    @Override
    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public String getAuditNumber() {
        return auditNumber;
    }

    @Override
    public void setAuditNumber(String auditNumber) {
        this.auditNumber = auditNumber;
    }

    @Override
    public String getBizIdentifyKey() {
        return bizIdentifyKey;
    }

    @Override
    public void setBizIdentifyKey(String bizIdentifyKey) {
        this.bizIdentifyKey = bizIdentifyKey;
    }

    @Override
    public String getErrType() {
        return errType;
    }

    @Override
    public void setErrType(String errType) {
        this.errType = errType;
    }

    @Override
    public ILocaleString getErrMsg() {
        return errMsg;
    }

    @Override
    public void setErrMsg(ILocaleString errMsg) {
        this.errMsg = errMsg;
    }

    @Override
    public String getExceptionMsg() {
        return exceptionMsg;
    }

    @Override
    public void setExceptionMsg(String exceptionMsg) {
        this.exceptionMsg = exceptionMsg;
    }

    @Override
    public List<String> getNextNodeId() {
        return nextNodeId;
    }

    @Override
    public void setNextNodeId(List<String> nextNodeId) {
        // Keeps the given list by reference, just as setAssignee does.
        this.nextNodeId = nextNodeId;
    }
}
