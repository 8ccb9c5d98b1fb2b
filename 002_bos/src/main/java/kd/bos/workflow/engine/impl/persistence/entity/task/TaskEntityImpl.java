package kd.bos.workflow.engine.impl.persistence.entity.task;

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
    private transient ExecutionEntity execution;
    private transient List<IdentityLinkEntity> identityLinks;
    private transient TaskEntity parentTaskInstance;
    private transient Set<Long> participants;
    private transient ExecutionEntity processInstance;

    public TaskEntityImpl() {
    }

    public TaskEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_task";
    }

    @Override
    public Long getAssigneeId() {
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

    @Override
    public ILocaleString getEventName() {
        return dynamicObject.getLocaleString("eventName");
    }

    @Override
    public ExecutionEntity getExecution() {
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
        Object v = dynamicObject.get("groupNumber");
        return v == null ? null : dynamicObject.getLong("groupNumber");
    }

    @Override
    public String getHandleState() {
        return dynamicObject.getString("handleState");
    }

    @Override
    public List<IdentityLinkEntity> getIdentityLinks() {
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
        return this.parentTaskInstance;
    }

    @Override
    public ILocaleString getParticipantName() {
        return dynamicObject.getLocaleString("participantName");
    }

    @Override
    public Set<Long> getParticipants() {
        return this.participants;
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

    @Override
    public boolean isFromHistory() {
        return dynamicObject.getBoolean("fromHistory");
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
        this.execution = execution;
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
}
