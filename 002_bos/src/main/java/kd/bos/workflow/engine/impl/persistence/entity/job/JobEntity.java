package kd.bos.workflow.engine.impl.persistence.entity.job;

import java.util.Date;
import kd.bos.workflow.engine.impl.asyncexecutor.RepeatJobModel;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;


public interface JobEntity extends AbstractJobEntity {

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

    Date getLockExpirationTime();

    String getLockOwnerId();

    String getOperation();

    Long getProcessDefinitionId();

    Long getProcessInstanceId();

    String getRepeat();

    RepeatJobModel getRepeatJobModel();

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

    void setExceptionMessage(String exceptionMessage);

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

    void setRetries(int retries);

    void setRootJobId(Long rootJobId);

    void setRootTraceNo(String rootTraceNo);

    void setSource(String source);

    void setState(String state);

    void setSuccess(boolean success);

    void setDuedate(Date duedate);

    void setDuration(Long duration);

    void setEndTime(Date endTime);

    void setExecutor(String executor);

    void setRepeat(String repeat);

    void setSrcJobId(Long srcJobId);
}
