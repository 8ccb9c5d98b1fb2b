/*
 * Read-write view of one node on a precomputed process path: node id, name and type, the assignee
 * ids with one display name, status, audit number, bizIdentifyKey, the error type, message and
 * exception text, and the ids of the following nodes.
 */
package kd.bos.workflow.engine.precomputor;

import java.util.List;
import kd.bos.dataentity.entity.ILocaleString;

/**
 * One node of a precomputed process path: who will handle it, its state and what follows.
 */
public interface IPreComputorRecordItem {

    /**
     * A boxed Boolean, so callers must allow null as well as true and false.
     */
    Boolean getIsNormal();

    void setIsNormal(Boolean isNormal);

    String getNodeId();

    void setNodeId(String nodeId);

    ILocaleString getNodeName();

    void setNodeName(ILocaleString nodeName);

    List<Long> getAssignee();

    void setAssignee(List<Long> assignee);

    ILocaleString getAssigneeName();

    void setAssigneeName(ILocaleString assigneeName);

    String getNodeType();

    void setNodeType(String nodeType);

    String getStatus();

    void setStatus(String status);

    String getAuditNumber();

    void setAuditNumber(String auditNumber);

    String getBizIdentifyKey();

    void setBizIdentifyKey(String bizIdentifyKey);

    String getErrType();

    void setErrType(String errType);

    ILocaleString getErrMsg();

    void setErrMsg(ILocaleString errMsg);

    String getExceptionMsg();

    void setExceptionMsg(String exceptionMsg);

    /**
     * A list, so one node can lead to several next nodes.
     */
    List<String> getNextNodeId();

    void setNextNodeId(List<String> nextNodeId);
}
