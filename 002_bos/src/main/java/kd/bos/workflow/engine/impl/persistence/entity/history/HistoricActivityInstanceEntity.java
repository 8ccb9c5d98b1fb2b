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

    void calRealDuration();

    void setTaskId(Long taskId);
}
