/*
 * Declares the full contract of a runtime execution, which can be either a process instance or a
 * child execution. It covers the stored columns for activity, bill identity, organisation,
 * counters and flags, and the ids of the parent, instance and super execution, as getter and
 * setter pairs. It adds navigation to related objects and values kept only in memory. It joins the
 * delegate view, the public process instance view and the persistence entity view, so one object
 * serves all three.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.Date;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.cmd.precomputation.NodeTempVariable;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.runtime.ProcessInstance;

public interface ExecutionEntity extends DelegateExecution, ProcessInstance, Entity {

    String getActivityId();

    ILocaleString getActivityName();

    String getBillNo();

    String getBizTraceNo();

    String getBusinessKey();

    Long getCreatorId();

    /**
     * In ExecutionEntityImpl the task is loaded lazily from getCurrentTaskId when none is cached.
     */
    TaskEntity getCurrentTask();

    Long getCurrentTaskId();

    String getEntityNumber();

    ILocaleString getEntraBillName();

    List<ExecutionEntity> getExecutions();

    Long getMainOrgId();

    Date getModifyDate();

    ILocaleString getName();

    Long getOrgViewId();

    /**
     * Resolves to this execution itself when its process instance id equals its own id, and
     * otherwise loads the instance by that id.
     */
    ExecutionEntity getProcessInstance();

    Long getSchemeId();

    Long getStartUserId();

    /**
     * Loaded by getSuperExecutionId on first access, like the parent and the current task.
     */
    ExecutionEntity getSuperExecution();

    String getSuspensionState();

    List<TaskEntity> getTasks();

    void setActivityId(String activityId);

    void setActivityName(ILocaleString activityName);

    void setBatchNumber(String batchNumber);

    void setBillNo(String billNo);

    void setBillType(String billType);

    void setBusinessKey(String businessKey);

    /**
     * Sets the cached task and also writes its id, or null when the task is null.
     */
    void setCurrentTask(TaskEntity currentTask);

    void setCurrentTaskId(Long currentTaskId);

    /**
     * Replaces only the cached task and leaves the stored current task id as it was, so the two
     * can then differ.
     */
    void setCurrentTaskOnly(TaskEntity currentTaskOnly);

    void setEntityNumber(String entityNumber);

    void setEntraBillName(ILocaleString entraBillName);

    Long getProcessDefinitionId();

    Long getProcessInstanceId();

    /**
     * Temporary node variables held only in memory. They are not a stored column.
     */
    Map<String, NodeTempVariable> getTempVariableMap();

    /**
     * A bill object kept only in memory. It is never written to the stored row.
     */
    DynamicObject getTransientBill();

    void setActive(boolean active);

    void setBillExecution(boolean billExecution);

    void setCountEnabled(boolean countEnabled);

    void setCreatorId(Long creatorId);

    /**
     * Counters like this one are plain int columns set by callers, and nothing here recounts the
     * related rows.
     */
    void setDeadLetterJobCount(int deadLetterJobCount);

    void setEventScope(boolean eventScope);

    void setEventSubscriptionCount(int eventSubscriptionCount);

    void setIdentityLinkCount(int identityLinkCount);

    void setJobCount(int jobCount);

    void setMainOrgId(Long mainOrgId);

    void setMultiInstanceRoot(boolean multiInstanceRoot);

    /**
     * In ExecutionEntityImpl this also drops the cached parent, so the next getParent reloads it
     * by the new id.
     */
    void setParentId(Long parentId);

    void setProcessDefinitionId(Long processDefinitionId);

    /**
     * When the argument is not null, its id is also written as the process instance id. Passing
     * null clears only the cached object.
     */
    void setProcessInstance(ExecutionEntity processInstance);

    void setProcessInstanceId(Long processInstanceId);

    void setRootProcessInstanceId(Long rootProcessInstanceId);

    void setSchemeId(Long schemeId);

    void setScope(boolean scope);

    void setStartUserId(Long startUserId);

    void setSuperExecutionId(Long superExecutionId);

    void setSuspendedJobCount(int suspendedJobCount);

    void setSuspensionState(String suspensionState);

    void setTaskCount(int taskCount);

    void setTempVariableMap(Map<String,NodeTempVariable> tempVariableMap);

    void setTestingPlanId(Long testingPlanId);

    void setTimerJobCount(int timerJobCount);

    void setTransientBill(DynamicObject transientBill);

    void setVariableCount(int variableCount);

    Date getCreateDate();

    ILocaleString getDescription();

    void setCreateDate(Date createDate);

    void setModifyDate(Date modifyDate);

    String getBatchNumber();

    String getBillType();

    TaskEntity getCurrentTaskOnly();

    boolean isActive();

    boolean isBillExecution();

    boolean isCountEnabled();

    int getDeadLetterJobCount();

    boolean isEventScope();

    int getEventSubscriptionCount();

    int getIdentityLinkCount();

    int getJobCount();

    boolean isMultiInstanceRoot();

    /**
     * An empty parent id is what isProcessInstanceType treats as marking a process instance.
     */
    Long getParentId();

    Long getRootProcessInstanceId();

    boolean isScope();

    Long getSuperExecutionId();

    int getSuspendedJobCount();

    int getTaskCount();

    Long getTestingPlanId();

    int getTimerJobCount();

    int getVariableCount();

    /** 父执行 */
    ExecutionEntity getParent();
}
