/*
 * Stores a historic task as a DynamicObject of type wf_hitaskinst and exposes each column through
 * the HistoricTaskInstanceEntity accessors, each one reading or writing a single named property. A
 * record is either built from a runtime TaskEntity or wrapped around an already populated
 * DynamicObject. Building from a task copies every property the two types share, then takes the
 * execution, process instance and process definition ids from the execution. Id getters pass the
 * stored value through the inherited normalizeId, while numeric values such as durations return
 * null when the raw property is unset. Nothing in this class saves the record; callers persist it.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.dataentity.metadata.IDataEntityProperty;

import java.util.Date;
import kd.bos.dataentity.entity.ILocaleString;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class HistoricTaskInstanceEntityImpl extends AbstractEntity implements HistoricTaskInstanceEntity {

    private static final long serialVersionUID = 1L;

    public HistoricTaskInstanceEntityImpl() {
    }

    /**
     * 由运行时任务生成：任务上与历史任务同名的属性逐一复制（含id），执行不为空时取其流程实例。
     */
    public HistoricTaskInstanceEntityImpl(TaskEntity task, ExecutionEntity execution) {
        // The copy loop writes straight into the inherited dynamicObject, so it relies on the
        // superclass constructor having set that object up before the loop runs.
        super();
        DynamicObject source = task.getDynamicObject();
        // Iterates the task's property list, not the history type's. A task property with no
        // counterpart on the history object is skipped by the containsProperty check, and a
        // history property the task lacks stays unset. For example, if the task has name and
        // assignee and the history type also has endTime, then name and assignee are copied and
        // endTime stays empty.
        for (IDataEntityProperty property : source.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            if (dynamicObject.containsProperty(name)) {
                // Copies the raw value with get and set, nulls included, so an unset task property
                // also arrives unset here.
                dynamicObject.set(name, source.get(name));
            }
        }
        // Runs after the copy, so the execution's ids overwrite any same-named values taken from
        // the task. With a null execution, these three properties keep whatever the task supplied.
        if (execution != null) {
            setExecutionId(execution.getId());
            setProcessInstanceId(execution.getProcessInstanceId());
            setProcessDefinitionId(execution.getProcessDefinitionId());
        }
    }

    /**
     * Takes an already populated dynamic object; its type is not checked against getDynObjTypeName
     * here.
     */
    public HistoricTaskInstanceEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        // Names the dynamic object type whose properties the accessors below address by key, for
        // example endTime or handleState.
        return "wf_hitaskinst";
    }

    @Override
    public Long getAssigneeId() {
        // Id columns go through the inherited normalizeId, unlike the duration getters further
        // down, which test the raw value for null first.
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
    public String getExecutionType() {
        return dynamicObject.getString("executionType");
    }

    @Override
    public ILocaleString getName() {
        return dynamicObject.getLocaleString("name");
    }

    @Override
    public Long getParentTaskId() {
        return normalizeId(dynamicObject.getLong("parentTaskId"));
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
    public String getSource() {
        return dynamicObject.getString("source");
    }

    @Override
    public Long getStarterId() {
        return normalizeId(dynamicObject.getLong("starterId"));
    }

    @Override
    public String getTaskDefinitionKey() {
        return dynamicObject.getString("taskDefinitionKey");
    }

    @Override
    public void setDeleteReason(String deleteReason) {
        dynamicObject.set("deleteReason", deleteReason);
    }

    @Override
    public void setDurationInMillis(Long durationInMillis) {
        // Stored as given; nothing here derives it from endTime or the create date, so callers
        // compute the duration themselves.
        dynamicObject.set("durationInMillis", durationInMillis);
    }

    @Override
    public void setEndTime(Date endTime) {
        dynamicObject.set("endTime", endTime);
    }

    @Override
    public void setExecutionType(String executionType) {
        dynamicObject.set("executionType", executionType);
    }

    @Override
    public void setHandleState(String handleState) {
        dynamicObject.set("handleState", handleState);
    }

    @Override
    public void setPresentAssignee(ILocaleString presentAssignee) {
        dynamicObject.set("presentAssignee", presentAssignee);
    }

    @Override
    public void setRealDurationInMillis(Long realDurationInMillis) {
        // Kept apart from durationInMillis; both are plain stored values, and neither setter
        // touches the other.
        dynamicObject.set("realDurationInMillis", realDurationInMillis);
    }

    @Override
    public Long getCurrentActInst() {
        // Reads the raw value first, so an unset column yields null instead of going through
        // getLong. durationInMillis, workTimeInMillis and realDurationInMillis use the same
        // pattern.
        Object v = dynamicObject.get("currentActInst");
        return v == null ? null : dynamicObject.getLong("currentActInst");
    }

    @Override
    public void setEntityNumber(String entityNumber) {
        dynamicObject.set("entityNumber", entityNumber);
    }

    @Override
    public void setFormKey(String formKey) {
        dynamicObject.set("formKey", formKey);
    }

    @Override
    public void setMobileFormKey(String mobileFormKey) {
        dynamicObject.set("mobileFormKey", mobileFormKey);
    }

    @Override
    public void setProcessInstanceId(Long processInstanceId) {
        dynamicObject.set("processInstanceId", processInstanceId);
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
    public void setStartName(String startName) {
        dynamicObject.set("startName", startName);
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
    public void setEntityName(ILocaleString entityName) {
        dynamicObject.set("entityName", entityName);
    }

    @Override
    public void setProcessDefinitionId(Long processDefinitionId) {
        dynamicObject.set("processDefinitionId", processDefinitionId);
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
    public void setParticipantName(ILocaleString participantName) {
        dynamicObject.set("participantName", participantName);
    }

    @Override
    public String getDeleteReason() {
        return dynamicObject.getString("deleteReason");
    }

    @Override
    public Date getEndTime() {
        return dynamicObject.getDate("endTime");
    }

    @Override
    public Long getDurationInMillis() {
        Object v = dynamicObject.get("durationInMillis");
        return v == null ? null : dynamicObject.getLong("durationInMillis");
    }

    @Override
    public Long getWorkTimeInMillis() {
        Object v = dynamicObject.get("workTimeInMillis");
        // Overrides a method declared above HistoricTaskInstanceEntity and has no setter in this
        // class, so the value comes from the task copy or from a supplied object.
        return v == null ? null : dynamicObject.getLong("workTimeInMillis");
    }

    @Override
    public Date getClaimTime() {
        // Read-only in the same way as workTimeInMillis; no setter for claimTime exists in this
        // class.
        return dynamicObject.getDate("claimTime");
    }

    @Override
    public void setAssignee(String assignee) {
        dynamicObject.set("assignee", assignee);
    }

    @Override
    public void setAssigneeId(Long assigneeId) {
        dynamicObject.set("assigneeId", assigneeId);
    }

    @Override
    public void setExecutionId(Long executionId) {
        dynamicObject.set("executionId", executionId);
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
    public String getHandleState() {
        return dynamicObject.getString("handleState");
    }

    @Override
    public ILocaleString getPresentAssignee() {
        return dynamicObject.getLocaleString("presentAssignee");
    }

    @Override
    public Long getRealDurationInMillis() {
        Object v = dynamicObject.get("realDurationInMillis");
        return v == null ? null : dynamicObject.getLong("realDurationInMillis");
    }

    @Override
    public String getFormKey() {
        return dynamicObject.getString("formKey");
    }

    @Override
    public String getMobileFormKey() {
        return dynamicObject.getString("mobileFormKey");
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
    public String getStartName() {
        return dynamicObject.getString("startName");
    }

    @Override
    public ILocaleString getSubject() {
        return dynamicObject.getLocaleString("subject");
    }

    @Override
    public ILocaleString getParticipantName() {
        return dynamicObject.getLocaleString("participantName");
    }

    @Override
    public String getAssignee() {
        return dynamicObject.getString("assignee");
    }

    @Override
    public Long getExecutionId() {
        return normalizeId(dynamicObject.getLong("executionId"));
    }

    @Override
    public String getOwner() {
        return dynamicObject.getString("owner");
    }

    @Override
    public Long getOwnerId() {
        return normalizeId(dynamicObject.getLong("ownerId"));
    }

    /** 历史任务 */
    @Override
    public boolean isFromHistory() {
        // Constant: every instance of this class reports true, whatever its stored properties
        // hold.
        return true;
    }
}
