/*
 * Backs a runtime workflow task with a dynamic object of type wf_task: almost every getter and
 * setter reads or writes one named property of it, so the property names here must match that
 * type. Related objects (execution, process instance, parent task, identity links) are not stored
 * on the task. They are fetched lazily through the current command context and cached in transient
 * fields, and the event name and current plugin also live only in memory. As a VariableScopeImpl
 * it loads, looks up and attaches variables by task id, with its execution as parent scope. A
 * second constructor rebuilds a runtime task from a historic one.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;
import kd.bos.id.ID;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntity;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.WfUtils;
import java.util.LinkedHashSet;
import java.util.Collection;
import java.util.ArrayList;

import java.util.Date;
import java.util.List;
import java.util.Set;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableScopeImpl;

public class TaskEntityImpl extends VariableScopeImpl implements TaskEntity {

    private static final long serialVersionUID = 1L;
    /**
     * Transient and kept outside the dynamic object, like eventName: Java serialization drops it,
     * and getCurrentWFPlugin returns null until it is set again.
     */
    private transient String currentWFPlugin;
    private transient String eventName;
    /**
     * Lazy caches for related entities; because they are transient, a deserialized task starts
     * with them empty and the getters look them up again on demand.
     */
    private transient ExecutionEntity execution;
    /**
     * Null means not loaded yet; once set, even to an empty list, it is never queried again.
     */
    private transient List<IdentityLinkEntity> identityLinks;
    private transient TaskEntity parentTaskInstance;
    private transient Set<Long> participants;
    private transient ExecutionEntity processInstance;

    public TaskEntityImpl() {
    }

    /**
     * 由历史任务恢复运行时任务：历史任务上与任务同名的属性逐一复制（含id）。
     */
    public TaskEntityImpl(HistoricTaskInstanceEntity historicTask) {
        super();
        DynamicObject source = historicTask.getDynamicObject();
        // Only names that the wf_task type also has are copied, so properties that exist only on
        // the historic type are skipped; values go across as returned by get, and the navigation
        // caches stay empty until first use.
        for (IDataEntityProperty property : source.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            if (dynamicObject.containsProperty(name)) {
                dynamicObject.set(name, source.get(name));
            }
        }
    }

    public TaskEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        // Name of the dynamic object type whose property names all the accessors below rely on.
        return "wf_task";
    }

    @Override
    public Long getAssigneeId() {
        // Every id getter in this class wraps the raw long in normalizeId; new id getters should
        // do the same so they agree with the others.
        return normalizeId(dynamicObject.getLong("assigneeId"));
    }

    @Override
    public String getBillNo() {
        return dynamicObject.getString("billNo");
    }

    @Override
    public String getBusinessKey() {
        return dynamicObject.getString("businessKey");
    }

    @Override
    public String getCategory() {
        return dynamicObject.getString("category");
    }

    @Override
    public Date getDueDate() {
        return dynamicObject.getDate("dueDate");
    }

    @Override
    public String getEndType() {
        return dynamicObject.getString("endType");
    }

    @Override
    public ILocaleString getEntityName() {
        return dynamicObject.getLocaleString("entityName");
    }

    @Override
    public String getEntityNumber() {
        return dynamicObject.getString("entityNumber");
    }

    /** 正在通知的任务事件名（不入库） */
    @Override
    public String getEventName() {
        return this.eventName;
    }

    @Override
    public ExecutionEntity getExecution() {
        // Looks the execution up once by executionId and caches it; without a command context, or
        // when the lookup yields null, nothing is cached and the next call tries again.
        if (execution == null && WfUtils.isNotEmpty(getExecutionId())) {
            CommandContext ctx = Context.getCommandContext();
            if (ctx != null) {
                execution = ctx.getExecutionEntityManager().findById(getExecutionId());
            }
        }
        return this.execution;
    }

    @Override
    public Long getExecutionId() {
        return normalizeId(dynamicObject.getLong("executionId"));
    }

    @Override
    public String getExecutionType() {
        return dynamicObject.getString("executionType");
    }

    @Override
    public Long getGroupNumber() {
        // The raw value is checked first so an unset group number stays null instead of passing
        // through getLong.
        Object v = dynamicObject.get("groupNumber");
        return v == null ? null : dynamicObject.getLong("groupNumber");
    }

    @Override
    public String getHandleState() {
        return dynamicObject.getString("handleState");
    }

    /** 任务的参与人记录，首次访问时按任务id查出 */
    @Override
    public List<IdentityLinkEntity> getIdentityLinks() {
        // Loaded once: with a command context and a task id the links are copied into a new list,
        // so later appends do not touch the manager's result; otherwise an empty list is cached,
        // and a task that only gets its id later still sees that empty list.
        if (identityLinks == null) {
            CommandContext ctx = Context.getCommandContext();
            if (ctx != null && WfUtils.isNotEmpty(getId())) {
                identityLinks = new ArrayList<>(ctx.getIdentityLinkEntityManager().findIdentityLinksByTaskId(getId()));
            } else {
                identityLinks = new ArrayList<>();
            }
        }
        return this.identityLinks;
    }

    @Override
    public ILocaleString getName() {
        return dynamicObject.getLocaleString("name");
    }

    @Override
    public String getOwner() {
        return dynamicObject.getString("owner");
    }

    @Override
    public Long getOwnerId() {
        return normalizeId(dynamicObject.getLong("ownerId"));
    }

    @Override
    public Long getParentTaskId() {
        return normalizeId(dynamicObject.getLong("parentTaskId"));
    }

    @Override
    public TaskEntity getParentTaskInstance() {
        // Same cache-on-success lookup as getExecution, keyed by parentTaskId through the task
        // manager.
        if (parentTaskInstance == null && WfUtils.isNotEmpty(getParentTaskId())) {
            CommandContext ctx = Context.getCommandContext();
            if (ctx != null) {
                parentTaskInstance = ctx.getTaskEntityManager().findById(getParentTaskId());
            }
        }
        return this.parentTaskInstance;
    }

    @Override
    public ILocaleString getParticipantName() {
        return dynamicObject.getLocaleString("participantName");
    }

    /** 参与人：参与人记录中的用户id */
    @Override
    public Set<Long> getParticipants() {
        // Rebuilt on every call from the identity links, so it always reflects the current list;
        // the LinkedHashSet keeps link order and drops repeats, for example links for users 7, 9
        // and 7 give {7, 9}, while links whose user id WfUtils treats as empty are left out.
        Set<Long> ids = new LinkedHashSet<>();
        for (IdentityLinkEntity link : getIdentityLinks()) {
            if (WfUtils.isNotEmpty(link.getUserId())) {
                ids.add(link.getUserId());
            }
        }
        return ids;
    }

    @Override
    public int getPriority() {
        return dynamicObject.getInt("priority");
    }

    @Override
    public Long getProcessDefinitionId() {
        return normalizeId(dynamicObject.getLong("processDefinitionId"));
    }

    @Override
    public ExecutionEntity getProcessInstance() {
        // Cached lookup of the process instance by processInstanceId, using the execution manager
        // just as getExecution does.
        if (processInstance == null && WfUtils.isNotEmpty(getProcessInstanceId())) {
            CommandContext ctx = Context.getCommandContext();
            if (ctx != null) {
                processInstance = ctx.getExecutionEntityManager().findById(getProcessInstanceId());
            }
        }
        return this.processInstance;
    }

    @Override
    public Long getProcessInstanceId() {
        return normalizeId(dynamicObject.getLong("processInstanceId"));
    }

    @Override
    public String getProcessingMobilePage() {
        return dynamicObject.getString("processingMobilePage");
    }

    @Override
    public String getProcessingPage() {
        return dynamicObject.getString("processingPage");
    }

    @Override
    public String getSenderId() {
        return dynamicObject.getString("senderId");
    }

    @Override
    public String getSource() {
        return dynamicObject.getString("source");
    }

    @Override
    public ILocaleString getStartName() {
        return dynamicObject.getLocaleString("startName");
    }

    @Override
    public ILocaleString getStartNameFormat() {
        return dynamicObject.getLocaleString("startNameFormat");
    }

    @Override
    public Long getStarterId() {
        return normalizeId(dynamicObject.getLong("starterId"));
    }

    @Override
    public ILocaleString getSubject() {
        return dynamicObject.getLocaleString("subject");
    }

    @Override
    public String getTaskDefinitionKey() {
        return dynamicObject.getString("taskDefinitionKey");
    }

    @Override
    public boolean isDisplay() {
        return dynamicObject.getBoolean("display");
    }

    /** 运行时任务，不是从历史中取出的 */
    @Override
    public boolean isFromHistory() {
        // Constant for this class; the constructor that copies a historic task does not change it.
        return false;
    }

    @Override
    public void setAssignee(ILocaleString assignee) {
        dynamicObject.set("assignee", assignee);
    }

    @Override
    public void setAssigneeId(Long assigneeId) {
        dynamicObject.set("assigneeId", assigneeId);
    }

    @Override
    public void setBatchOp(String batchOp) {
        dynamicObject.set("batchOp", batchOp);
    }

    @Override
    public void setDisplay(boolean display) {
        dynamicObject.set("display", display);
    }

    @Override
    public void setDueDate(Date dueDate) {
        dynamicObject.set("dueDate", dueDate);
    }

    @Override
    public void setExecution(ExecutionEntity execution) {
        // The cache is replaced first, and ids are copied only from a non-null execution, so
        // setExecution(null) clears the cache but keeps the stored ids; for example, with
        // executionId 42, setExecution(null) followed by getExecution() loads execution 42 again.
        this.execution = execution;
        if (execution != null) {
            setExecutionId(execution.getId());
            setProcessInstanceId(execution.getProcessInstanceId());
            setProcessDefinitionId(execution.getProcessDefinitionId());
        }
    }

    @Override
    public void setExecutionId(Long executionId) {
        dynamicObject.set("executionId", executionId);
    }

    @Override
    public void setExecutionType(String executionType) {
        dynamicObject.set("executionType", executionType);
    }

    @Override
    public void setGroupNumber(Long groupNumber) {
        dynamicObject.set("groupNumber", groupNumber);
    }

    @Override
    public void setHandleState(String handleState) {
        dynamicObject.set("handleState", handleState);
    }

    @Override
    public void setOwner(String owner) {
        dynamicObject.set("owner", owner);
    }

    @Override
    public void setOwnerId(Long ownerId) {
        dynamicObject.set("ownerId", ownerId);
    }

    @Override
    public void setParentTaskId(Long parentTaskId) {
        dynamicObject.set("parentTaskId", parentTaskId);
    }

    @Override
    public void setParticipantName(ILocaleString participantName) {
        dynamicObject.set("participantName", participantName);
    }

    @Override
    public void setProcessDefinitionId(Long processDefinitionId) {
        dynamicObject.set("processDefinitionId", processDefinitionId);
    }

    @Override
    public void setProcessInstanceId(Long processInstanceId) {
        dynamicObject.set("processInstanceId", processInstanceId);
    }

    @Override
    public void setSenderId(String senderId) {
        dynamicObject.set("senderId", senderId);
    }

    @Override
    public void setYzjGroupId(String yzjGroupId) {
        dynamicObject.set("yzjGroupId", yzjGroupId);
    }

    @Override
    public void setFormKey(String formKey) {
        dynamicObject.set("formKey", formKey);
    }

    @Override
    public void setOrgUnitId(Long orgUnitId) {
        dynamicObject.set("orgUnitId", orgUnitId);
    }

    @Override
    public void setOrgViewId(Long orgViewId) {
        dynamicObject.set("orgViewId", orgViewId);
    }

    /** 新增一条用户参与人记录，并挂到本任务上 */
    @Override
    public IdentityLinkEntity addUserIdentityLink(Long userId, String type) {
        CommandContext ctx = Context.getCommandContext();
        // Returns null without touching the link list when there is no command context or no user
        // id.
        if (ctx == null || userId == null) {
            return null;
        }
        IdentityLinkEntity link = ctx.getIdentityLinkEntityManager().addUserIdentityLink(this, userId, type);
        // The new link is appended only to a list that is already loaded; if none was loaded, the
        // first getIdentityLinks call queries the manager instead.
        if (link != null && identityLinks != null) {
            identityLinks.add(link);
        }
        return link;
    }

    @Override
    protected Collection<VariableInstanceEntity> loadVariableInstances() {
        // Variables are found by task id; with no command context or an empty id there is nothing
        // to query, so an empty list is returned.
        CommandContext ctx = Context.getCommandContext();
        if (ctx == null || WfUtils.isEmpty(getId())) {
            return new ArrayList<>();
        }
        return ctx.getVariableInstanceEntityManager().findVariableInstancesByTaskId(getId());
    }

    @Override
    protected VariableScopeImpl getParentVariableScope() {
        // The task's execution serves as parent variable scope; when it is missing or not a
        // VariableScopeImpl, null is returned and the task has no parent scope.
        ExecutionEntity exec = getExecution();
        return exec instanceof VariableScopeImpl ? (VariableScopeImpl) exec : null;
    }

    /** 变量挂到本任务；本任务尚未入库时先取得id */
    @Override
    protected void initializeVariableInstanceBackPointer(VariableInstanceEntity variableInstance) {
        // The variable needs the task id as its back pointer, so a task without an id gets one
        // here, before the ids below are copied.
        if (WfUtils.isEmpty(getId())) {
            setId(ID.genLongId());
        }
        // The execution, process instance and process definition ids are copied as they stand now;
        // changing them on the task later does not update this variable.
        variableInstance.setTaskId(getId());
        variableInstance.setExecutionId(getExecutionId());
        variableInstance.setProcessInstanceId(getProcessInstanceId());
        variableInstance.setProcessDefinitionId(getProcessDefinitionId());
    }

    @Override
    protected VariableInstanceEntity getSpecificVariable(String variableName) {
        CommandContext ctx = Context.getCommandContext();
        // Single-variable lookup by task id and name; null without a command context.
        return ctx == null ? null : ctx.getVariableInstanceEntityManager().findVariableInstanceByTaskAndName(getId(), variableName);
    }

    @Override
    protected List<VariableInstanceEntity> getSpecificVariables(Collection<String> variableNames) {
        CommandContext ctx = Context.getCommandContext();
        // Without a command context an empty list comes back rather than null, matching
        // loadVariableInstances.
        return ctx == null ? new ArrayList<>() : ctx.getVariableInstanceEntityManager().findVariableInstancesByTaskAndNames(getId(), variableNames);
    }

    @Override
    public String getAssignee() {
        return dynamicObject.getString("assignee");
    }

    @Override
    public void setSenderName(ILocaleString senderName) {
        dynamicObject.set("senderName", senderName);
    }

    @Override
    public String getBatchOp() {
        return dynamicObject.getString("batchOp");
    }

    @Override
    public String getYzjGroupId() {
        return dynamicObject.getString("yzjGroupId");
    }

    @Override
    public String getFormKey() {
        return dynamicObject.getString("formKey");
    }

    @Override
    public Long getOrgUnitId() {
        return normalizeId(dynamicObject.getLong("orgUnitId"));
    }

    @Override
    public Long getOrgViewId() {
        return normalizeId(dynamicObject.getLong("orgViewId"));
    }

    @Override
    public ILocaleString getSenderName() {
        return dynamicObject.getLocaleString("senderName");
    }

    @Override
    public ILocaleString getDescription() {
        // Read-only here: this class has no setter for the description.
        return dynamicObject.getLocaleString("description");
    }

    @Override
    public String getCurrentWFPlugin() {
        // Read from the transient field that setCurrentWFPlugin fills, not from the dynamic
        // object.
        return this.currentWFPlugin;
    }

    @Override
    public void setBillNo(String billNo) {
        dynamicObject.set("billNo", billNo);
    }

    @Override
    public void setBusinessKey(String businessKey) {
        dynamicObject.set("businessKey", businessKey);
    }

    @Override
    public void setCategory(String category) {
        dynamicObject.set("category", category);
    }

    @Override
    public void setEntityName(ILocaleString entityName) {
        dynamicObject.set("entityName", entityName);
    }

    @Override
    public void setEntityNumber(String entityNumber) {
        dynamicObject.set("entityNumber", entityNumber);
    }

    @Override
    public void setEventName(String eventName) {
        // Overwrites any earlier name; getEventName returns whatever was set last, or null if
        // nothing was set.
        this.eventName = eventName;
    }

    @Override
    public void setName(ILocaleString name) {
        dynamicObject.set("name", name);
    }

    @Override
    public void setProcessingMobilePage(String processingMobilePage) {
        dynamicObject.set("processingMobilePage", processingMobilePage);
    }

    @Override
    public void setProcessingPage(String processingPage) {
        dynamicObject.set("processingPage", processingPage);
    }

    @Override
    public void setStarterId(Long starterId) {
        dynamicObject.set("starterId", starterId);
    }

    @Override
    public void setSubject(ILocaleString subject) {
        dynamicObject.set("subject", subject);
    }

    @Override
    public void setSuspensionState(String suspensionState) {
        dynamicObject.set("suspensionState", suspensionState);
    }

    @Override
    public void setTaskDefinitionKey(String taskDefinitionKey) {
        dynamicObject.set("taskDefinitionKey", taskDefinitionKey);
    }

    @Override
    public String getSuspensionState() {
        return dynamicObject.getString("suspensionState");
    }

    @Override
    public void setCurrentWFPlugin(String currentWFPlugin) {
        this.currentWFPlugin = currentWFPlugin;
    }

    @Override
    public String getMobileFormKey() {
        // Read-only: unlike the form key, the mobile form key has no setter in this class.
        return dynamicObject.getString("mobileFormKey");
    }
}
