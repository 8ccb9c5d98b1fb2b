/*
 * Maps each duration-detail property onto the same-named key of the wf_durationdetail dynamic
 * object held by AbstractEntity. Ids are read through normalizeId and texts and dates through the
 * typed getters. The three durations check the raw value for null first, so a missing duration
 * reads back as null. Setters write values unchanged.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.Date;
import kd.bos.dataentity.entity.ILocaleString;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class DurationDetailEntityImpl extends AbstractEntity implements DurationDetailEntity {

    private static final long serialVersionUID = 1L;

    public DurationDetailEntityImpl() {
    }

    public DurationDetailEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_durationdetail";
    }

    @Override
    public Long getProcessInstanceId() {
        // Id getters, here and for taskId and activityInstanceId, pass getLong through
        // normalizeId, unlike the duration getters further down.
        return normalizeId(dynamicObject.getLong("processInstanceId"));
    }

    @Override
    public void setProcessInstanceId(Long processInstanceId) {
        dynamicObject.set("processInstanceId", processInstanceId);
    }

    @Override
    public Long getTaskId() {
        return normalizeId(dynamicObject.getLong("taskId"));
    }

    @Override
    public void setTaskId(Long taskId) {
        dynamicObject.set("taskId", taskId);
    }

    @Override
    public ILocaleString getTaskName() {
        return dynamicObject.getLocaleString("taskName");
    }

    @Override
    public void setTaskName(ILocaleString taskName) {
        dynamicObject.set("taskName", taskName);
    }

    @Override
    public String getActivityType() {
        return dynamicObject.getString("activityType");
    }

    @Override
    public void setActivityType(String activityType) {
        dynamicObject.set("activityType", activityType);
    }

    @Override
    public String getActivityId() {
        return dynamicObject.getString("activityId");
    }

    @Override
    public void setActivityId(String activityId) {
        dynamicObject.set("activityId", activityId);
    }

    @Override
    public Long getActivityInstanceId() {
        return normalizeId(dynamicObject.getLong("activityInstanceId"));
    }

    @Override
    public void setActivityInstanceId(Long activityInstanceId) {
        dynamicObject.set("activityInstanceId", activityInstanceId);
    }

    @Override
    public String getType() {
        return dynamicObject.getString("type");
    }

    @Override
    public void setType(String type) {
        dynamicObject.set("type", type);
    }

    @Override
    public Date getSuspendTime() {
        // Suspend and undo-suspend times are independent properties; nothing in this class derives
        // a duration from them, so callers set each duration themselves.
        return dynamicObject.getDate("suspendTime");
    }

    @Override
    public void setSuspendTime(Date suspendTime) {
        dynamicObject.set("suspendTime", suspendTime);
    }

    @Override
    public Date getUndoSuspendTime() {
        return dynamicObject.getDate("undoSuspendTime");
    }

    @Override
    public void setUndoSuspendTime(Date undoSuspendTime) {
        dynamicObject.set("undoSuspendTime", undoSuspendTime);
    }

    @Override
    public Long getSuspendDuration() {
        // Reads the raw value first so an unset duration returns null. Only a non-null value goes
        // through getLong, which keeps null apart from a stored number such as 0.
        Object v = dynamicObject.get("suspendDuration");
        return v == null ? null : dynamicObject.getLong("suspendDuration");
    }

    @Override
    public void setSuspendDuration(Long suspendDuration) {
        // Accepts null, which getSuspendDuration then reports as null.
        dynamicObject.set("suspendDuration", suspendDuration);
    }

    @Override
    public Long getCalendarDuration() {
        Object v = dynamicObject.get("calendarDuration");
        // Same null guard as getSuspendDuration, so callers must handle a null calendar duration.
        return v == null ? null : dynamicObject.getLong("calendarDuration");
    }

    @Override
    public void setCalendarDuration(Long calendarDuration) {
        dynamicObject.set("calendarDuration", calendarDuration);
    }

    @Override
    public Long getRealDuration() {
        Object v = dynamicObject.get("realDuration");
        // Same null guard; unlike the id getters, no normalizeId is applied, so the stored number
        // is returned as read.
        return v == null ? null : dynamicObject.getLong("realDuration");
    }

    @Override
    public void setRealDuration(Long realDuration) {
        dynamicObject.set("realDuration", realDuration);
    }
}
