package kd.bos.workflow.engine.impl.persistence.entity.runtime;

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
    private transient TaskEntity currentTask;
    private transient List<ExecutionEntity> executions;
    private transient ExecutionEntity processInstance;
    private transient ExecutionEntity superExecution;
    private transient List<TaskEntity> tasks;
    private transient TaskEntity currentTaskOnly;
    private transient Map<String, NodeTempVariable> tempVariableMap;
    private transient FlowElement currentFlowElement;
    private transient ActivitiListener currentActivitiListener;
    private transient DelegateExecution parent;

    public ExecutionEntityImpl() {
    }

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
        return normalizeId(dynamicObject.getLong("creatorId"));
    }

    @Override
    public TaskEntity getCurrentTask() {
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

    @Override
    public List<ExecutionEntity> getExecutions() {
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
        return this.superExecution;
    }

    @Override
    public String getSuspensionState() {
        return dynamicObject.getString("suspensionState");
    }

    @Override
    public List<TaskEntity> getTasks() {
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

    @Override
    public void setCurrentTask(TaskEntity currentTask) {
        this.currentTask = currentTask;
    }

    @Override
    public void setCurrentTaskId(Long currentTaskId) {
        dynamicObject.set("currentTaskId", currentTaskId);
    }

    @Override
    public void setCurrentTaskOnly(TaskEntity currentTaskOnly) {
        this.currentTaskOnly = currentTaskOnly;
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
        return this.tempVariableMap;
    }

    @Override
    public DynamicObject getTransientBill() {
        return dynamicObject.getDynamicObject("transientBill");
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
    }

    @Override
    public void setProcessDefinitionId(Long processDefinitionId) {
        dynamicObject.set("processDefinitionId", processDefinitionId);
    }

    @Override
    public void setProcessInstance(ExecutionEntity processInstance) {
        this.processInstance = processInstance;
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
        dynamicObject.set("transientBill", transientBill);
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
        return dynamicObject.getString("eventName");
    }

    @Override
    public void setEventName(String eventName) {
        dynamicObject.set("eventName", eventName);
    }

    @Override
    public String getProcessInstanceBusinessKey() {
        return dynamicObject.getString("processInstanceBusinessKey");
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
        return dynamicObject.getString("currentActivityId");
    }

    @Override
    public FlowElement getCurrentFlowElement() {
        return this.currentFlowElement;
    }

    @Override
    public void setCurrentFlowElement(FlowElement currentFlowElement) {
        this.currentFlowElement = currentFlowElement;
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
    public DelegateExecution getParent() {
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
        return dynamicObject.getBoolean("processInstanceType");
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
        dynamicObject.set("currentWFPlugin", currentWFPlugin);
    }

    @Override
    public String getCurrentWFPlugin() {
        return dynamicObject.getString("currentWFPlugin");
    }

    @Override
    public boolean isCountEnabled() {
        return dynamicObject.getBoolean("countEnabled");
    }

    @Override
    public int getTaskCount() {
        return dynamicObject.getInt("taskCount");
    }
}
