/*
 * Implements a runtime execution on top of a dynamic object. Stored columns are read and written
 * under keys spelled like the properties. Related objects (current task, child executions, tasks,
 * process instance, super execution, parent and current flow element) are cached in transient
 * fields and loaded on first access through Context.getCommandContext(). These loaders return null
 * or an empty list when no command context exists. Child and task lists are queried only once the
 * row is inserted and has an id. Setters that replace a related object also update the matching id
 * column, and setParentId clears the cached parent. The hooks near the end tie VariableScopeImpl's
 * variable storage to this execution.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;
import kd.bos.id.ID;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.WfUtils;
import java.util.Collection;
import java.util.ArrayList;

import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.bpmn.model.ActivitiListener;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.cmd.precomputation.NodeTempVariable;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.CountingExecutionEntity;

public class ExecutionEntityImpl extends VariableScopeImpl implements ExecutionEntity, CountingExecutionEntity {

    private static final long serialVersionUID = 1L;
    /**
     * Every transient field is held only in memory: none is written to the dynamic object, and
     * Java serialization drops them all.
     */
    private transient String currentWFPlugin;
    private transient String eventName;
    /**
     * Cache for getCurrentTask. setCurrentTaskOnly can change it without touching the stored task
     * id.
     */
    private transient TaskEntity currentTask;
    private transient DynamicObject transientBill;
    /**
     * Cache for getExecutions. Once built it is not queried again, so children created later show
     * up only if callers add them to this list.
     */
    private transient List<ExecutionEntity> executions;
    /**
     * Cache for getProcessInstance, and it may point at this object itself.
     */
    private transient ExecutionEntity processInstance;
    private transient ExecutionEntity superExecution;
    private transient List<TaskEntity> tasks;
    /**
     * Returned as given by getTempVariableMap, and null until setTempVariableMap is called.
     */
    private transient Map<String, NodeTempVariable> tempVariableMap;
    /**
     * Cache for getCurrentFlowElement, which setCurrentFlowElement also sets directly.
     */
    private transient FlowElement currentFlowElement;
    private transient ActivitiListener currentActivitiListener;
    /**
     * Cache for getParent, cleared by setParentId.
     */
    private transient ExecutionEntity parent;

    public ExecutionEntityImpl() {
    }

    /**
     * Wraps an existing dynamic object, and every stored getter reads from it.
     */
    public ExecutionEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_execution";
    }

    @Override
    public String getActivityId() {
        return dynamicObject.getString("activityId");
    }

    @Override
    public ILocaleString getActivityName() {
        return dynamicObject.getLocaleString("activityName");
    }

    @Override
    public String getBillNo() {
        return dynamicObject.getString("billNo");
    }

    @Override
    public String getBizTraceNo() {
        return dynamicObject.getString("bizTraceNo");
    }

    @Override
    public String getBusinessKey() {
        return dynamicObject.getString("businessKey");
    }

    @Override
    public Long getCreatorId() {
        // Like the other id getters here, the stored long passes through normalizeId.
        return normalizeId(dynamicObject.getLong("creatorId"));
    }

    @Override
    public TaskEntity getCurrentTask() {
        // Loads only when nothing is cached and a task id is stored. Without a command context it
        // returns null and caches nothing, so a later call tries again.
        if (currentTask == null && WfUtils.isNotEmpty(getCurrentTaskId())) {
            CommandContext ctx = Context.getCommandContext();
            if (ctx != null) {
                currentTask = ctx.getTaskEntityManager().findById(getCurrentTaskId());
            }
        }
        return this.currentTask;
    }

    @Override
    public Long getCurrentTaskId() {
        return normalizeId(dynamicObject.getLong("currentTaskId"));
    }

    @Override
    public String getEntityNumber() {
        return dynamicObject.getString("entityNumber");
    }

    @Override
    public ILocaleString getEntraBillName() {
        return dynamicObject.getLocaleString("entraBillName");
    }

    /** 子执行，首次访问时按父执行id查出 */
    @Override
    public List<ExecutionEntity> getExecutions() {
        // Built once. With a context, an inserted row and an id, the children found by parent id
        // are copied into a new list; otherwise the list starts empty. Both results are cached, so
        // a list built before insert stays empty after insert.
        if (executions == null) {
            CommandContext ctx = Context.getCommandContext();
            if (ctx != null && isInserted() && WfUtils.isNotEmpty(getId())) {
                executions = new ArrayList<>(ctx.getExecutionEntityManager().findChildExecutionsByParentExecutionId(getId()));
            } else {
                executions = new ArrayList<>();
            }
        }
        return this.executions;
    }

    @Override
    public Long getMainOrgId() {
        return normalizeId(dynamicObject.getLong("mainOrgId"));
    }

    @Override
    public ILocaleString getName() {
        return dynamicObject.getLocaleString("name");
    }

    @Override
    public Long getOrgViewId() {
        return normalizeId(dynamicObject.getLong("orgViewId"));
    }

    @Override
    public ExecutionEntity getProcessInstance() {
        // Resolved once. When the instance id equals this execution's id, no query runs; for
        // example, id 42 with processInstanceId 42 returns this. Otherwise a non-empty id, say 40,
        // loads execution 40 through the execution manager. Without a context null comes back and
        // nothing is cached.
        if (processInstance == null) {
            Long procInstId = getProcessInstanceId();
            if (procInstId != null && procInstId.equals(getId())) {
                processInstance = this;
            } else if (WfUtils.isNotEmpty(procInstId)) {
                CommandContext ctx = Context.getCommandContext();
                if (ctx != null) {
                    processInstance = ctx.getExecutionEntityManager().findById(procInstId);
                }
            }
        }
        return this.processInstance;
    }

    @Override
    public Long getSchemeId() {
        return normalizeId(dynamicObject.getLong("schemeId"));
    }

    @Override
    public Long getStartUserId() {
        return normalizeId(dynamicObject.getLong("startUserId"));
    }

    @Override
    public ExecutionEntity getSuperExecution() {
        // Same lazy pattern as getCurrentTask, keyed on the super execution id.
        if (superExecution == null && WfUtils.isNotEmpty(getSuperExecutionId())) {
            CommandContext ctx = Context.getCommandContext();
            if (ctx != null) {
                superExecution = ctx.getExecutionEntityManager().findById(getSuperExecutionId());
            }
        }
        return this.superExecution;
    }

    @Override
    public String getSuspensionState() {
        return dynamicObject.getString("suspensionState");
    }

    @Override
    public List<TaskEntity> getTasks() {
        // Same rule as getExecutions: tasks are queried by this execution's id only once it is
        // inserted and has an id, and the list is cached in both cases.
        if (tasks == null) {
            CommandContext ctx = Context.getCommandContext();
            if (ctx != null && isInserted() && WfUtils.isNotEmpty(getId())) {
                tasks = new ArrayList<>(ctx.getTaskEntityManager().findTasksByExecutionId(getId()));
            } else {
                tasks = new ArrayList<>();
            }
        }
        return this.tasks;
    }

    @Override
    public void setActivityId(String activityId) {
        dynamicObject.set("activityId", activityId);
    }

    @Override
    public void setActivityName(ILocaleString activityName) {
        dynamicObject.set("activityName", activityName);
    }

    @Override
    public void setBatchNumber(String batchNumber) {
        dynamicObject.set("batchNumber", batchNumber);
    }

    @Override
    public void setBillNo(String billNo) {
        dynamicObject.set("billNo", billNo);
    }

    @Override
    public void setBillType(String billType) {
        dynamicObject.set("billType", billType);
    }

    @Override
    public void setBusinessKey(String businessKey) {
        dynamicObject.set("businessKey", businessKey);
    }

    /** 设置当前任务，并记下其id */
    @Override
    public void setCurrentTask(TaskEntity currentTask) {
        // Keeps the cached task and the stored id in step, and null clears both.
        this.currentTask = currentTask;
        setCurrentTaskId(currentTask == null ? null : currentTask.getId());
    }

    @Override
    public void setCurrentTaskId(Long currentTaskId) {
        dynamicObject.set("currentTaskId", currentTaskId);
    }

    /** 只设置内存中的当前任务，不改任务id */
    @Override
    public void setCurrentTaskOnly(TaskEntity currentTaskOnly) {
        // currentTaskId stays as it was, so getCurrentTaskId can name a different task than
        // getCurrentTaskOnly until the next setCurrentTask.
        this.currentTask = currentTaskOnly;
    }

    @Override
    public void setEntityNumber(String entityNumber) {
        dynamicObject.set("entityNumber", entityNumber);
    }

    @Override
    public void setEntraBillName(ILocaleString entraBillName) {
        dynamicObject.set("entraBillName", entraBillName);
    }

    @Override
    public Long getProcessDefinitionId() {
        return normalizeId(dynamicObject.getLong("processDefinitionId"));
    }

    @Override
    public Long getProcessInstanceId() {
        return normalizeId(dynamicObject.getLong("processInstanceId"));
    }

    @Override
    public Map<String, NodeTempVariable> getTempVariableMap() {
        // Returns the map itself, or null if it was never set.
        return this.tempVariableMap;
    }

    @Override
    public DynamicObject getTransientBill() {
        return this.transientBill;
    }

    @Override
    public void setActive(boolean active) {
        dynamicObject.set("active", active);
    }

    @Override
    public void setBillExecution(boolean billExecution) {
        dynamicObject.set("billExecution", billExecution);
    }

    @Override
    public void setCountEnabled(boolean countEnabled) {
        dynamicObject.set("countEnabled", countEnabled);
    }

    @Override
    public void setCreatorId(Long creatorId) {
        dynamicObject.set("creatorId", creatorId);
    }

    @Override
    public void setDeadLetterJobCount(int deadLetterJobCount) {
        dynamicObject.set("deadLetterJobCount", deadLetterJobCount);
    }

    @Override
    public void setEventScope(boolean eventScope) {
        dynamicObject.set("eventScope", eventScope);
    }

    @Override
    public void setEventSubscriptionCount(int eventSubscriptionCount) {
        dynamicObject.set("eventSubscriptionCount", eventSubscriptionCount);
    }

    @Override
    public void setIdentityLinkCount(int identityLinkCount) {
        dynamicObject.set("identityLinkCount", identityLinkCount);
    }

    @Override
    public void setJobCount(int jobCount) {
        dynamicObject.set("jobCount", jobCount);
    }

    @Override
    public void setMainOrgId(Long mainOrgId) {
        dynamicObject.set("mainOrgId", mainOrgId);
    }

    @Override
    public void setMultiInstanceRoot(boolean multiInstanceRoot) {
        dynamicObject.set("multiInstanceRoot", multiInstanceRoot);
    }

    @Override
    public void setParentId(Long parentId) {
        dynamicObject.set("parentId", parentId);
        // Drops the cached parent so that getParent reloads it by the new id instead of returning
        // the old object.
        this.parent = null;
    }

    @Override
    public void setProcessDefinitionId(Long processDefinitionId) {
        dynamicObject.set("processDefinitionId", processDefinitionId);
    }

    @Override
    public void setProcessInstance(ExecutionEntity processInstance) {
        // A null instance clears only the cache and keeps the stored id, so the next
        // getProcessInstance may load the instance again by that id.
        this.processInstance = processInstance;
        if (processInstance != null) {
            setProcessInstanceId(processInstance.getId());
        }
    }

    @Override
    public void setProcessInstanceId(Long processInstanceId) {
        dynamicObject.set("processInstanceId", processInstanceId);
    }

    @Override
    public void setRootProcessInstanceId(Long rootProcessInstanceId) {
        dynamicObject.set("rootProcessInstanceId", rootProcessInstanceId);
    }

    @Override
    public void setSchemeId(Long schemeId) {
        dynamicObject.set("schemeId", schemeId);
    }

    @Override
    public void setScope(boolean scope) {
        dynamicObject.set("scope", scope);
    }

    @Override
    public void setStartUserId(Long startUserId) {
        dynamicObject.set("startUserId", startUserId);
    }

    @Override
    public void setSuperExecutionId(Long superExecutionId) {
        dynamicObject.set("superExecutionId", superExecutionId);
    }

    @Override
    public void setSuspendedJobCount(int suspendedJobCount) {
        dynamicObject.set("suspendedJobCount", suspendedJobCount);
    }

    @Override
    public void setSuspensionState(String suspensionState) {
        dynamicObject.set("suspensionState", suspensionState);
    }

    @Override
    public void setTaskCount(int taskCount) {
        dynamicObject.set("taskCount", taskCount);
    }

    @Override
    public void setTempVariableMap(Map<String,NodeTempVariable> tempVariableMap) {
        this.tempVariableMap = tempVariableMap;
    }

    @Override
    public void setTestingPlanId(Long testingPlanId) {
        dynamicObject.set("testingPlanId", testingPlanId);
    }

    @Override
    public void setTimerJobCount(int timerJobCount) {
        dynamicObject.set("timerJobCount", timerJobCount);
    }

    @Override
    public void setTransientBill(DynamicObject transientBill) {
        this.transientBill = transientBill;
    }

    @Override
    public void setVariableCount(int variableCount) {
        dynamicObject.set("variableCount", variableCount);
    }

    @Override
    public ILocaleString getDescription() {
        return dynamicObject.getLocaleString("description");
    }

    @Override
    public Long getRootProcessInstanceId() {
        return normalizeId(dynamicObject.getLong("rootProcessInstanceId"));
    }

    @Override
    public String getEventName() {
        return this.eventName;
    }

    @Override
    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    @Override
    public String getProcessInstanceBusinessKey() {
        // May trigger the lazy load of the process instance, and returns null when the instance
        // cannot be resolved.
        ExecutionEntity procInst = getProcessInstance();
        return procInst == null ? null : procInst.getBusinessKey();
    }

    @Override
    public Long getParentId() {
        return normalizeId(dynamicObject.getLong("parentId"));
    }

    @Override
    public Long getSuperExecutionId() {
        return normalizeId(dynamicObject.getLong("superExecutionId"));
    }

    @Override
    public String getCurrentActivityId() {
        return getActivityId();
    }

    /** 当前节点，未设置时按节点id从流程定义中取 */
    @Override
    public FlowElement getCurrentFlowElement() {
        // Looks the element up in the process definition only when nothing is cached and both the
        // activity id and the definition id are set. setActivityId alone does not clear this
        // cache, while setCurrentFlowElement updates both.
        if (currentFlowElement == null && WfUtils.isNotEmpty(getActivityId()) && WfUtils.isNotEmpty(getProcessDefinitionId())) {
            currentFlowElement = ProcessDefinitionUtil.getProcess(getProcessDefinitionId(), getProcessInstanceId()).getFlowElement(getActivityId(), true);
        }
        return this.currentFlowElement;
    }

    @Override
    public void setCurrentFlowElement(FlowElement currentFlowElement) {
        this.currentFlowElement = currentFlowElement;
        // Rewrites activityId to the element's id, or to null for a null element, so getActivityId
        // and the cached element agree.
        setActivityId(currentFlowElement == null ? null : currentFlowElement.getId());
    }

    @Override
    public ActivitiListener getCurrentActivitiListener() {
        return this.currentActivitiListener;
    }

    @Override
    public void setCurrentActivitiListener(ActivitiListener listener) {
        this.currentActivitiListener = listener;
    }

    @Override
    public ExecutionEntity getParent() {
        // Loaded by parent id on first call while a command context exists, and nothing is cached
        // when there is none.
        if (parent == null && WfUtils.isNotEmpty(getParentId())) {
            CommandContext ctx = Context.getCommandContext();
            if (ctx != null) {
                parent = ctx.getExecutionEntityManager().findById(getParentId());
            }
        }
        return this.parent;
    }

    @Override
    public boolean isActive() {
        return dynamicObject.getBoolean("active");
    }

    @Override
    public boolean isEnded() {
        return dynamicObject.getBoolean("ended");
    }

    @Override
    public boolean isBillExecution() {
        return dynamicObject.getBoolean("billExecution");
    }

    @Override
    public boolean isProcessInstanceType() {
        // Decided by the parent id alone: an empty parent id counts as a process instance whatever
        // the process instance id column holds.
        return WfUtils.isEmpty(getParentId());
    }

    @Override
    public boolean isScope() {
        return dynamicObject.getBoolean("scope");
    }

    @Override
    public boolean isMultiInstanceRoot() {
        return dynamicObject.getBoolean("multiInstanceRoot");
    }

    @Override
    public void setCurrentActInstId(Long currentActInstId) {
        dynamicObject.set("currentActInstId", currentActInstId);
    }

    @Override
    public Long getCurrentActInstId() {
        return normalizeId(dynamicObject.getLong("currentActInstId"));
    }

    @Override
    public void setCurrentWFPlugin(String currentWFPlugin) {
        this.currentWFPlugin = currentWFPlugin;
    }

    @Override
    public String getCurrentWFPlugin() {
        return this.currentWFPlugin;
    }

    @Override
    public boolean isCountEnabled() {
        return dynamicObject.getBoolean("countEnabled");
    }

    @Override
    public int getTaskCount() {
        // Counters are plain int columns, and nothing in this class recounts them from related
        // rows.
        return dynamicObject.getInt("taskCount");
    }

    @Override
    public void inactivate() {
        // Clears only the active flag and leaves tasks and child executions untouched.
        setActive(false);
    }

    @Override
    protected Collection<VariableInstanceEntity> loadVariableInstances() {
        CommandContext ctx = Context.getCommandContext();
        // With no context, no inserted row or no id there is nothing stored to find, so an empty
        // list is returned without a query.
        if (ctx == null || !isInserted() || WfUtils.isEmpty(getId())) {
            return new ArrayList<>();
        }
        return ctx.getVariableInstanceEntityManager().findVariableInstancesByExecutionId(getId());
    }

    @Override
    protected VariableScopeImpl getParentVariableScope() {
        // Variable lookups fall back to the parent execution's scope. A parent that is not a
        // VariableScopeImpl, or no parent at all, ends the chain with null.
        ExecutionEntity p = getParent();
        return p instanceof VariableScopeImpl ? (VariableScopeImpl) p : null;
    }

    /** 变量挂到本执行；本执行尚未入库时先取得id，流程实例的变量记在其自身名下 */
    @Override
    protected void initializeVariableInstanceBackPointer(VariableInstanceEntity variableInstance) {
        // A variable may be attached before this execution is saved, so an id is generated first
        // to give the variable an execution id to point at.
        if (WfUtils.isEmpty(getId())) {
            setId(ID.genLongId());
        }
        Long procInstId = getProcessInstanceId();
        // A process instance with no instance id stored yet uses its own id. For example, a new
        // instance with generated id 7 gives the variable processInstanceId 7, while a child
        // execution keeps the empty value.
        if (WfUtils.isEmpty(procInstId) && isProcessInstanceType()) {
            procInstId = getId();
        }
        variableInstance.setExecutionId(getId());
        variableInstance.setProcessInstanceId(procInstId);
        variableInstance.setProcessDefinitionId(getProcessDefinitionId());
    }

    @Override
    protected VariableInstanceEntity getSpecificVariable(String variableName) {
        CommandContext ctx = Context.getCommandContext();
        // Looks up one named variable of this execution by id, and returns null without a context.
        return ctx == null ? null : ctx.getVariableInstanceEntityManager().findVariableInstanceByExecutionAndName(getId(), variableName);
    }

    @Override
    protected List<VariableInstanceEntity> getSpecificVariables(Collection<String> variableNames) {
        CommandContext ctx = Context.getCommandContext();
        // Same lookup for several names, returning an empty list when no context exists.
        return ctx == null ? new ArrayList<>() : ctx.getVariableInstanceEntityManager().findVariableInstancesByExecutionAndNames(getId(), variableNames);
    }

    @Override
    public String getBatchNumber() {
        return dynamicObject.getString("batchNumber");
    }

    @Override
    public String getBillType() {
        return dynamicObject.getString("billType");
    }

    @Override
    public TaskEntity getCurrentTaskOnly() {
        // Returns the cached task without the lazy load that getCurrentTask performs.
        return this.currentTask;
    }

    @Override
    public int getDeadLetterJobCount() {
        return dynamicObject.getInt("deadLetterJobCount");
    }

    @Override
    public boolean isEventScope() {
        return dynamicObject.getBoolean("eventScope");
    }

    @Override
    public int getEventSubscriptionCount() {
        return dynamicObject.getInt("eventSubscriptionCount");
    }

    @Override
    public int getIdentityLinkCount() {
        return dynamicObject.getInt("identityLinkCount");
    }

    @Override
    public int getJobCount() {
        return dynamicObject.getInt("jobCount");
    }

    @Override
    public int getSuspendedJobCount() {
        return dynamicObject.getInt("suspendedJobCount");
    }

    @Override
    public Long getTestingPlanId() {
        return normalizeId(dynamicObject.getLong("testingPlanId"));
    }

    @Override
    public int getTimerJobCount() {
        return dynamicObject.getInt("timerJobCount");
    }

    @Override
    public int getVariableCount() {
        // Returns only the stored column, which is not recomputed from loadVariableInstances.
        return dynamicObject.getInt("variableCount");
    }
}
