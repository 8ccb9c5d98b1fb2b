/*
 * Declares the read and write accessors of a workflow comment record, on top of the Comment view
 * and the Entity base it extends. Getters and setters do not pair up one to one. The assignor
 * name, node name, owner id, task assignee and comment message have only a getter here. The
 * activity name can be set from either a localized value or a plain string. Ids are boxed Longs
 * and the step is a primitive int.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.task.Comment;

public interface CommentEntity extends Comment, Entity {

    String getActivityId();

    ILocaleString getAssignorName();

    ILocaleString getCommentMessage();

    String getDecisionType();

    ILocaleString getNodeName();

    Long getOwnerId();

    Long getProcessInstanceId();

    String getResultName();

    String getResultNumber();

    ILocaleString getTaskAssignee();

    Long getTaskId();

    String getType();

    Long getUserId();

    ILocaleString getUserNameFormatter();

    void setActivityId(String activityId);

    void setActivityName(ILocaleString activityName);

    /**
     * Plain-text companion to the ILocaleString overload, for callers that hold only a single
     * string for the activity name.
     */
    void setActivityName(String activityName);

    void setBackToBack(Boolean backToBack);

    void setBizIdentifyKey(String bizIdentifyKey);

    void setMessage(ILocaleString message);

    void setProcessInstanceId(Long processInstanceId);

    void setResultName(ILocaleString resultName);

    void setStep(int step);

    void setSubProcessInstanceId(Long subProcessInstanceId);

    void setType(String type);

    void setUserNameFormatter(ILocaleString userNameFormatter);

    void setBusinessKey(String businessKey);

    void setEntityNumber(String entityNumber);

    void setTime(Date time);

    ILocaleString getActivityName();

    Boolean getBackToBack();

    String getBizIdentifyKey();

    ILocaleString getMessage();

    int getStep();

    Long getSubProcessInstanceId();

    String getBusinessKey();

    String getEntityNumber();

    Date getTime();

    void setDecisionType(String decisionType);

    void setResultNumber(String resultNumber);

    void setTaskId(Long taskId);

    void setUserId(Long userId);
}
