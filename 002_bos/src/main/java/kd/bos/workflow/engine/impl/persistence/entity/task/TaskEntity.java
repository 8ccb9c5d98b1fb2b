/*
 * Declares a runtime workflow task as the engine stores it: one type that is at once a task view,
 * an AgentTask, a VariableScope, a stored Entity and an IBusinessModel. Callers read and write
 * task columns through the plain accessors. They reach the related execution, process instance,
 * parent task and identity links through the navigation getters, and record participants with
 * addUserIdentityLink. TaskEntityImpl backs all of this with a dynamic object.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.Date;
import java.util.List;
import java.util.Set;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;

import kd.bos.workflow.api.AgentTask;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.el.IBusinessModel;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.task.Task;

public interface TaskEntity extends Task, AgentTask, VariableScope, Entity, IBusinessModel {

    /**
     * TaskEntityImpl returns null when there is no command context or userId is null, and appends
     * the link to its cached links only if they were already loaded.
     */
    IdentityLinkEntity addUserIdentityLink(Long userId, String type);

    Long getAssigneeId();

    String getBillNo();

    String getBusinessKey();

    String getCategory();

    Date getCreateDate();

    Date getDueDate();

    String getEndType();

    ILocaleString getEntityName();

    String getEntityNumber();

    /**
     * TaskEntityImpl loads this on first use from getExecutionId; it can be null when no command
     * context is active or no execution id is set.
     */
    ExecutionEntity getExecution();

    Long getExecutionId();

    String getExecutionType();

    Long getGroupNumber();

    String getHandleState();

    List<IdentityLinkEntity> getIdentityLinks();

    ILocaleString getName();

    String getOwner();

    Long getOwnerId();

    Long getParentTaskId();

    TaskEntity getParentTaskInstance();

    ILocaleString getParticipantName();

    /**
     * Not a stored column: TaskEntityImpl computes it on every call from the user ids of
     * getIdentityLinks.
     */
    Set<Long> getParticipants();

    int getPriority();

    Long getProcessDefinitionId();

    ExecutionEntity getProcessInstance();

    Long getProcessInstanceId();

    String getProcessingMobilePage();

    String getProcessingPage();

    String getSenderId();

    String getSource();

    ILocaleString getStartName();

    ILocaleString getStartNameFormat();

    Long getStarterId();

    ILocaleString getSubject();

    String getTaskDefinitionKey();

    boolean isDisplay();

    /**
     * TaskEntityImpl always answers false.
     */
    boolean isFromHistory();

    void setAssignee(ILocaleString assignee);

    void setAssigneeId(Long assigneeId);

    void setBatchOp(String batchOp);

    void setDisplay(boolean display);

    void setDueDate(Date dueDate);

    /**
     * Besides keeping the reference, TaskEntityImpl copies the execution, process instance and
     * process definition ids from a non-null execution.
     */
    void setExecution(ExecutionEntity execution);

    void setExecutionId(Long executionId);

    void setExecutionType(String executionType);

    void setGroupNumber(Long groupNumber);

    void setHandleState(String handleState);

    void setOwner(String owner);

    void setOwnerId(Long ownerId);

    void setParentTaskId(Long parentTaskId);

    void setParticipantName(ILocaleString participantName);

    void setProcessDefinitionId(Long processDefinitionId);

    void setProcessInstanceId(Long processInstanceId);

    void setSenderId(String senderId);

    void setYzjGroupId(String yzjGroupId);

    void setFormKey(String formKey);

    void setOrgUnitId(Long orgUnitId);

    void setOrgViewId(Long orgViewId);

    String getAssignee();

    void setSenderName(ILocaleString senderName);

    String getBatchOp();

    String getYzjGroupId();

    String getFormKey();

    Long getOrgUnitId();

    Long getOrgViewId();

    ILocaleString getSenderName();

    void setBillNo(String billNo);

    void setBusinessKey(String businessKey);

    void setCategory(String category);

    void setCreateDate(Date createDate);

    void setEntityName(ILocaleString entityName);

    void setEntityNumber(String entityNumber);

    /**
     * TaskEntityImpl keeps the event name and the current workflow plugin (setCurrentWFPlugin)
     * only in memory, outside the stored record.
     */
    void setEventName(String eventName);

    void setCurrentWFPlugin(String currentWFPlugin);

    void setName(ILocaleString name);

    void setProcessingMobilePage(String processingMobilePage);

    void setProcessingPage(String processingPage);

    void setStarterId(Long starterId);

    void setSubject(ILocaleString subject);

    void setSuspensionState(String suspensionState);

    void setTaskDefinitionKey(String taskDefinitionKey);

    String getEventName();

    String getSuspensionState();

    String getCurrentWFPlugin();
}
