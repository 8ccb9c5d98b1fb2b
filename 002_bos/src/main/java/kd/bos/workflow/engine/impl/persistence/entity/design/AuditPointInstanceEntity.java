/*
 * Declares the accessors of one audit point instance row, which ties the row to a process
 * instance, execution, activity instance and task, and to a business key and entity number.
 * Expression and resolved text are held side by side for both the description and the failed
 * reason. Flags use the Boolean wrapper, so they may be null as well as true or false. Display
 * name, description, failed reason and assignee name are ILocaleString values, so each can hold
 * text per language. The manager in this package sorts the instances of a task by getAuditPointSeq
 * and picks out the shown ones by isDisplay.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

public interface AuditPointInstanceEntity extends Entity {
    /**
     * A primitive int, so it is never null; the manager sorts a task's audit points in ascending
     * order of this value.
     */
    int getAuditPointSeq();

    void setAuditPointSeq(int auditPointSeq);

    Long getProcessInstanceId();

    void setProcessInstanceId(Long processInstanceId);

    Long getExecutionId();

    void setExecutionId(Long executionId);

    Long getActivityInstanceId();

    void setActivityInstanceId(Long activityInstanceId);

    Long getTaskId();

    void setTaskId(Long taskId);

    String getActId();

    void setActId(String actId);

    String getBusinessKey();

    void setBusinessKey(String businessKey);

    String getEntityNumber();

    void setEntityNumber(String entityNumber);

    String getType();

    void setType(String type);

    String getCondition();

    void setCondition(String condition);

    /**
     * The manager stores Boolean.TRUE in the isdisplay filter to choose the points that are shown;
     * a null value does not equal TRUE.
     */
    Boolean isDisplay();

    void setDisplay(Boolean display);

    ILocaleString getDisplayname();

    void setDisplayname(ILocaleString displayname);

    /**
     * Holds the expression text, while getDescription holds the result text; both are kept per
     * language.
     */
    ILocaleString getDescriptionExpression();

    void setDescriptionExpression(ILocaleString descriptionExpression);

    ILocaleString getDescription();

    void setDescription(ILocaleString description);

    String getBusinessRule();

    void setBusinessRule(String businessRule);

    String getCheckResult();

    void setCheckResult(String checkResult);

    Boolean isNeedReason();

    void setNeedReason(Boolean needReason);

    ILocaleString getFailedReasonExpression();

    void setFailedReasonExpression(ILocaleString failedReasonExpression);

    ILocaleString getFailedReason();

    void setFailedReason(ILocaleString failedReason);

    Boolean isNeedMark();

    void setNeedMark(Boolean needMark);

    Boolean isImmediately();

    void setImmediately(Boolean immediately);

    Long getAssigneeId();

    void setAssigneeId(Long assigneeId);

    ILocaleString getAssigneeName();

    void setAssigneeName(ILocaleString assigneeName);

    /**
     * Spelled "Creater" here; it maps to the createrid column, which differs from the creatorid
     * column that ModelEntity uses.
     */
    Long getCreaterId();

    void setCreaterId(Long createrId);

    Long getModifierId();

    void setModifierId(Long modifierId);
}
