/*
 * Backs a task handling record with a dynamic object of type wf_taskhandlelog, so each accessor
 * reads or writes one named property. Localized texts go through getLocaleString, most ids through
 * normalizeId and flags through getBoolean. assigneeid is the one id read with a null check
 * instead.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.dataentity.entity.ILocaleString;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class TaskHandleLogEntityImpl extends AbstractEntity implements TaskHandleLogEntity {

    private static final long serialVersionUID = 1L;

    public TaskHandleLogEntityImpl() {
    }

    public TaskHandleLogEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        // The same name that TaskHandleLogEntityManagerImpl returns from getEntityName; change
        // both together.
        return "wf_taskhandlelog";
    }

    @Override
    public ILocaleString getAssignee() {
        return dynamicObject.getLocaleString("assignee");
    }

    @Override
    public ILocaleString getAssigneeFormat() {
        return dynamicObject.getLocaleString("assigneeFormat");
    }

    @Override
    public Long getAssigneeid() {
        // The key is the lowercase assigneeid, not the assigneeId spelling used on tasks; the raw
        // value is checked first so an unset assignee comes back as null.
        Object v = dynamicObject.get("assigneeid");
        return v == null ? null : dynamicObject.getLong("assigneeid");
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
    public boolean getIsadminforward() {
        return dynamicObject.getBoolean("isadminforward");
    }

    @Override
    public ILocaleString getOpinion() {
        return dynamicObject.getLocaleString("opinion");
    }

    @Override
    public ILocaleString getOwnerFormat() {
        return dynamicObject.getLocaleString("ownerFormat");
    }

    @Override
    public Long getOwnerId() {
        // Owner, process and task ids use normalizeId like TaskEntityImpl, unlike getAssigneeid
        // above.
        return normalizeId(dynamicObject.getLong("ownerId"));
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
    public String getScenes() {
        return dynamicObject.getString("scenes");
    }

    @Override
    public Long getTaskId() {
        return normalizeId(dynamicObject.getLong("taskId"));
    }

    @Override
    public String getType() {
        return dynamicObject.getString("type");
    }

    @Override
    public boolean isStatus() {
        return dynamicObject.getBoolean("status");
    }

    @Override
    public boolean isSubscribe() {
        return dynamicObject.getBoolean("subscribe");
    }

    @Override
    public void setAssignee(ILocaleString assignee) {
        dynamicObject.set("assignee", assignee);
    }

    @Override
    public void setAssigneeFormat(ILocaleString assigneeFormat) {
        dynamicObject.set("assigneeFormat", assigneeFormat);
    }

    @Override
    public void setAssigneeid(Long assigneeid) {
        // Written under the same lowercase key that getAssigneeid reads; a null argument is passed
        // straight to the dynamic object.
        dynamicObject.set("assigneeid", assigneeid);
    }

    @Override
    public void setIsadminforward(boolean isadminforward) {
        dynamicObject.set("isadminforward", isadminforward);
    }

    @Override
    public void setOpinion(ILocaleString opinion) {
        dynamicObject.set("opinion", opinion);
    }

    @Override
    public void setOwnerFormat(ILocaleString ownerFormat) {
        dynamicObject.set("ownerFormat", ownerFormat);
    }

    @Override
    public void setOwnerId(Long ownerId) {
        // ownerId is the property that getTaskHandleLogs matches its userId argument against.
        dynamicObject.set("ownerId", ownerId);
    }

    @Override
    public void setScenes(String scenes) {
        dynamicObject.set("scenes", scenes);
    }

    @Override
    public void setSubscribe(Boolean subscribe) {
        // The boxed argument is passed straight through, so a null subscribe value reaches the
        // dynamic object unchanged, while isSubscribe reads it back with getBoolean.
        dynamicObject.set("subscribe", subscribe);
    }

    @Override
    public void setTaskId(Long taskId) {
        // taskId links the log to its task; TaskHandleLogEntityManagerImpl filters on this
        // property in both of its lookups.
        dynamicObject.set("taskId", taskId);
    }

    @Override
    public void setType(String type) {
        // findEntitiesByTaskIdAndType and getTaskHandleLogs filter on type, so the value written
        // here decides which of their queries return the record.
        dynamicObject.set("type", type);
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
    public void setBillNo(String billNo) {
        dynamicObject.set("billNo", billNo);
    }

    @Override
    public void setBusinessKey(String businessKey) {
        dynamicObject.set("businessKey", businessKey);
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
    public void setStatus(boolean status) {
        // Takes a primitive, so unlike setSubscribe it can never receive null.
        dynamicObject.set("status", status);
    }

    @Override
    public void setNote(ILocaleString note) {
        dynamicObject.set("note", note);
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
    public ILocaleString getNote() {
        return dynamicObject.getLocaleString("note");
    }
}
