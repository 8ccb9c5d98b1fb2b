/*
 * Declares the accessors of an engine job record as an Entity. Paired getters and setters cover
 * the job's routing (type, handler type and handler configuration) and what it belongs to
 * (execution, process instance, process definition, business key, entity number, operation and
 * element). Further pairs cover scheduling and locking, the link to source and root jobs with
 * their trace numbers, and the outcome of a run.
 */
package kd.bos.workflow.engine.runtime;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A job the engine runs (async, timer, suspended or dead-letter job, or an event-centre job):
 * which handler runs it with which configuration, for which execution and bill, how often it may
 * still be retried and who holds its lock.
 */
public interface ExecuteJob extends Entity {

    /**
     * Ids are boxed Long, so an id can be absent as null; the retry count and the success flag
     * below are primitives and always hold a value.
     */
    Long getId();

    void setId(Long id);

    /**
     * The creation date, the DynamicObject, the business trace number and the app id have getters
     * only; this interface gives no way to set them.
     */
    Date getCreateDate();

    DynamicObject getDynamicObject();

    String getJobType();

    void setJobType(String jobType);

    String getJobHandlerType();

    void setJobHandlerType(String jobHandlerType);

    String getJobHandlerConfiguration();

    void setJobHandlerConfiguration(String jobHandlerConfiguration);

    Long getExecutionId();

    void setExecutionId(Long executionId);

    Long getProcessInstanceId();

    void setProcessInstanceId(Long processInstanceId);

    Long getProcessDefinitionId();

    void setProcessDefinitionId(Long processDefinitionId);

    String getBusinessKey();

    void setBusinessKey(String businessKey);

    String getEntityNumber();

    void setEntityNumber(String entityNumber);

    String getOperation();

    void setOperation(String operation);

    String getElementId();

    void setElementId(String elementId);

    /**
     * Retries is an int, so a caller that lowers it after a failed run decides for itself what
     * zero or a negative count means.
     */
    int getRetries();

    void setRetries(int retries);

    /**
     * Lock owner and lock expiration time are set separately, so a caller that takes or releases a
     * lock must set both for the pair to stay consistent.
     */
    String getLockOwnerId();

    void setLockOwnerId(String lockOwnerId);

    Date getLockExpirationTime();

    void setLockExpirationTime(Date lockExpirationTime);

    Date getDuedate();

    void setDuedate(Date duedate);

    String getRepeat();

    void setRepeat(String repeat);

    Long getSrcJobId();

    void setSrcJobId(Long srcJobId);

    Long getRootJobId();

    void setRootJobId(Long rootJobId);

    String getRootTraceNo();

    void setRootTraceNo(String rootTraceNo);

    String getBizTraceNo();

    String getSource();

    void setSource(String source);

    String getState();

    void setState(String state);

    Long getDuration();

    void setDuration(Long duration);

    Date getEndTime();

    void setEndTime(Date endTime);

    boolean isSuccess();

    void setSuccess(boolean success);

    String getExecutor();

    void setExecutor(String executor);

    String getExceptionMessage();

    void setExceptionMessage(String exceptionMessage);

    String getAppId();
}
