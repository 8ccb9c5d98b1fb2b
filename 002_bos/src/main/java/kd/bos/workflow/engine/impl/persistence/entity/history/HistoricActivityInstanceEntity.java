/*
 * Joins the HistoricActivityInstance view with Entity and adds the setters and extra getters of a
 * recorded activity instance. These cover the activity and its type, its process instance,
 * definition and execution, the task and assignee, the business key and entity number, the fork
 * path and join flag, the source and target elements, the timing, and the delete reason.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.Date;
import kd.bos.dataentity.entity.ILocaleString;

import kd.bos.workflow.engine.history.HistoricActivityInstance;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

public interface HistoricActivityInstanceEntity extends HistoricActivityInstance, Entity {

    String getActivityId();

    ILocaleString getActivityName();

    String getActivityType();

    Long getAssigneeId();

    String getBusinessKey();

    Date getCreateDate();

    Date getEndTime();

    String getEntityNumber();

    Long getExecutionId();

    String getExecutionType();

    String getForkPath();

    /**
     * forkPath and joinFlag are plain strings; the manager's join-flag lookup takes the latter as
     * its key.
     */
    String getJoinFlag();

    Long getParentTaskId();

    Long getProcessInstanceId();

    Long getSourceElementId();

    Long getTargetElementId();

    Long getTaskId();

    void setDurationInMillis(Long durationInMillis);

    void setEndTime(Date endTime);

    void setExecutionType(String executionType);

    void setRealDurationInMillis(Long realDurationInMillis);

    void setTargetElementId(Long targetElementId);

    /**
     * In HistoricActivityInstanceEntityImpl this writes nothing until both the create date and the
     * end time are set, so call it after setEndTime.
     */
    void calRealDuration();

    void setTaskId(Long taskId);

    void setActivityId(String activityId);

    void setActivityName(ILocaleString activityName);

    void setActivityType(String activityType);

    void setBusinessKey(String businessKey);

    void setCreateDate(Date createDate);

    void setDeleteReason(String deleteReason);

    void setEntityNumber(String entityNumber);

    void setExecutionId(Long executionId);

    void setJoinFlag(String joinFlag);

    void setAssigneeId(Long assigneeId);

    void setProcessDefinitionId(Long processDefinitionId);

    void setProcessInstanceId(Long processInstanceId);

    void setSourceElementId(Long sourceElementId);

    Long getDurationInMillis();

    Long getRealDurationInMillis();

    String getDeleteReason();

    Long getProcessDefinitionId();
}
