/*
 * Declares the properties shared by every job entity, combining the ExecuteJob view with Entity
 * persistence. These cover scheduling (due date, retries, repeat) and execution context
 * (execution, process instance and definition, element, business key, entity number). They also
 * cover handler type and configuration, lock owner and expiration, trace numbers, and outcome
 * (success, state, exception message, duration, end time). Lineage is recorded through root and
 * source job ids.
 */
package kd.bos.workflow.engine.impl.persistence.entity.job;

import java.util.Date;
import kd.bos.workflow.engine.impl.asyncexecutor.RepeatJobModel;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.runtime.ExecuteJob;

/**
 * 作业的公共属性：运行时作业、定时作业、死信、失败与挂起的作业都有。
 */
public interface AbstractJobEntity extends ExecuteJob, Entity {

    void setExceptionMessage(String exceptionMessage);

    void setRetries(int retries);

    void setDuedate(Date duedate);

    String getBizTraceNo();

    String getBusinessKey();

    Date getDuedate();

    Long getDuration();

    String getElementId();

    Date getEndTime();

    String getEntityNumber();

    String getExceptionMessage();

    Long getExecutionId();

    String getExecutor();

    String getJobHandlerConfiguration();

    String getJobHandlerType();

    String getJobType();

    /**
     * Lock expiration time and lock owner id are declared as separate properties, each with its
     * own setter, and nothing here couples them.
     */
    Date getLockExpirationTime();

    String getLockOwnerId();

    String getOperation();

    Long getProcessDefinitionId();

    Long getProcessInstanceId();

    String getRepeat();

    /**
     * Has no setter in this interface, unlike the repeat string, so the parsed model cannot be set
     * through it.
     */
    RepeatJobModel getRepeatJobModel();

    /**
     * Retries is a primitive int, so it cannot report an unset value the way the boxed Long
     * getters can return null.
     */
    int getRetries();

    Long getRootJobId();

    String getRootTraceNo();

    String getSource();

    Long getSrcJobId();

    String getState();

    boolean isSuccess();

    void setBizTraceNo(String bizTraceNo);

    void setBusinessKey(String businessKey);

    void setCreateDate(Date createDate);

    void setElementId(String elementId);

    void setEntityNumber(String entityNumber);

    void setExclusive(boolean exclusive);

    void setExecutionId(Long executionId);

    void setJobHandlerConfiguration(String jobHandlerConfiguration);

    void setJobHandlerType(String jobHandlerType);

    void setJobType(String jobType);

    void setLockExpirationTime(Date lockExpirationTime);

    void setLockOwnerId(String lockOwnerId);

    void setModifyDate(Date modifyDate);

    void setOperation(String operation);

    void setProcessDefinitionId(Long processDefinitionId);

    void setProcessInstanceId(Long processInstanceId);

    void setRootJobId(Long rootJobId);

    void setRootTraceNo(String rootTraceNo);

    void setSource(String source);

    void setState(String state);

    void setSuccess(boolean success);

    void setDuration(Long duration);

    void setEndTime(Date endTime);

    void setExecutor(String executor);

    void setRepeat(String repeat);

    void setSrcJobId(Long srcJobId);

    Date getCreateDate();

    boolean isExclusive();

    Date getModifyDate();
}
