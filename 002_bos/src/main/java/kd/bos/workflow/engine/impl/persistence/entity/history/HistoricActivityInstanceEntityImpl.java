/*
 * Wraps one "wf_hiactinst" DynamicObject as a recorded activity instance and maps each accessor
 * onto a property of the same name. Id getters pass stored longs through the inherited
 * normalizeId. The two duration getters instead return null when no value is stored.
 * calRealDuration ties the fields together: it reads the create time and end time and writes both
 * duration fields from them.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.Date;
import kd.bos.dataentity.entity.ILocaleString;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class HistoricActivityInstanceEntityImpl extends AbstractEntity implements HistoricActivityInstanceEntity {

    private static final long serialVersionUID = 1L;

    public HistoricActivityInstanceEntityImpl() {
    }

    public HistoricActivityInstanceEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_hiactinst";
    }

    @Override
    public String getActivityId() {
        return dynamicObject.getString("activityId");
    }

    @Override
    public ILocaleString getActivityName() {
        // activityName is multilingual and is read through getLocaleString.
        return dynamicObject.getLocaleString("activityName");
    }

    @Override
    public String getActivityType() {
        return dynamicObject.getString("activityType");
    }

    @Override
    public Long getAssigneeId() {
        // Every Long id getter here takes this normalizeId route; the two duration getters further
        // down are the exceptions.
        return normalizeId(dynamicObject.getLong("assigneeId"));
    }

    @Override
    public String getBusinessKey() {
        return dynamicObject.getString("businessKey");
    }

    @Override
    public Date getEndTime() {
        // Returns the stored date as is; calRealDuration needs this value to be set before it
        // writes anything.
        return dynamicObject.getDate("endTime");
    }

    @Override
    public String getEntityNumber() {
        return dynamicObject.getString("entityNumber");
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
    public String getForkPath() {
        return dynamicObject.getString("forkPath");
    }

    @Override
    public String getJoinFlag() {
        return dynamicObject.getString("joinFlag");
    }

    @Override
    public Long getParentTaskId() {
        return normalizeId(dynamicObject.getLong("parentTaskId"));
    }

    @Override
    public Long getProcessInstanceId() {
        return normalizeId(dynamicObject.getLong("processInstanceId"));
    }

    @Override
    public Long getSourceElementId() {
        return normalizeId(dynamicObject.getLong("sourceElementId"));
    }

    @Override
    public Long getTargetElementId() {
        return normalizeId(dynamicObject.getLong("targetElementId"));
    }

    @Override
    public Long getTaskId() {
        return normalizeId(dynamicObject.getLong("taskId"));
    }

    @Override
    public void setDurationInMillis(Long durationInMillis) {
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
    public void setRealDurationInMillis(Long realDurationInMillis) {
        dynamicObject.set("realDurationInMillis", realDurationInMillis);
    }

    @Override
    public void setTargetElementId(Long targetElementId) {
        dynamicObject.set("targetElementId", targetElementId);
    }

    @Override
    public void setTaskId(Long taskId) {
        dynamicObject.set("taskId", taskId);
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
    public void setActivityType(String activityType) {
        dynamicObject.set("activityType", activityType);
    }

    @Override
    public void setBusinessKey(String businessKey) {
        dynamicObject.set("businessKey", businessKey);
    }

    @Override
    public void setDeleteReason(String deleteReason) {
        dynamicObject.set("deleteReason", deleteReason);
    }

    @Override
    public void setEntityNumber(String entityNumber) {
        dynamicObject.set("entityNumber", entityNumber);
    }

    @Override
    public void setExecutionId(Long executionId) {
        dynamicObject.set("executionId", executionId);
    }

    @Override
    public void setJoinFlag(String joinFlag) {
        dynamicObject.set("joinFlag", joinFlag);
    }

    @Override
    public void setAssigneeId(Long assigneeId) {
        dynamicObject.set("assigneeId", assigneeId);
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
    public void setSourceElementId(Long sourceElementId) {
        dynamicObject.set("sourceElementId", sourceElementId);
    }

    @Override
    public String getCycle() {
        // getCycle and getStep override supertype methods that the entity interface does not
        // redeclare, and this class has no setter for either one.
        return dynamicObject.getString("cycle");
    }

    @Override
    public Integer getStep() {
        // The step is returned through getInt with no null check first, unlike the duration
        // getters.
        return dynamicObject.getInt("step");
    }

    @Override
    public Long getDurationInMillis() {
        Object v = dynamicObject.get("durationInMillis");
        // Checking the raw value first keeps an unset duration as null; a stored value goes
        // through getLong and is boxed.
        return v == null ? null : dynamicObject.getLong("durationInMillis");
    }

    @Override
    public Long getRealDurationInMillis() {
        Object v = dynamicObject.get("realDurationInMillis");
        // Uses the same null-first read as getDurationInMillis.
        return v == null ? null : dynamicObject.getLong("realDurationInMillis");
    }

    @Override
    public String getDeleteReason() {
        return dynamicObject.getString("deleteReason");
    }

    @Override
    public Long getProcessDefinitionId() {
        return normalizeId(dynamicObject.getLong("processDefinitionId"));
    }

    /**
     * 已结束时算出耗时：总耗时为结束减开始；实际耗时同值（节点的挂起时间另有明细记录）。
     */
    @Override
    public void calRealDuration() {
        // Example: with a create time of 09:00:00.000 and an end time of 09:00:05.250, duration is
        // 5250 and both fields get 5250. If either date is missing, the method returns without
        // writing and leaves any earlier values in place. An end time before the start time gives
        // a negative number, which is written unchanged.
        Date start = getCreateDate();
        Date end = getEndTime();
        if (start != null && end != null) {
            // getTime gives epoch milliseconds, so the difference is already in the unit that both
            // fields hold.
            long duration = end.getTime() - start.getTime();
            // Both setters receive the same value, so the two duration fields are equal right
            // after this call.
            setDurationInMillis(duration);
            setRealDurationInMillis(duration);
        }
    }
}
