package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.Date;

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
    public Long getCalendarDuration() {
        Object v = dynamicObject.get("calendarDuration");
        return v == null ? null : dynamicObject.getLong("calendarDuration");
    }

    @Override
    public Date getSuspendTime() {
        return dynamicObject.getDate("suspendTime");
    }

    @Override
    public Date getUndoSuspendTime() {
        return dynamicObject.getDate("undoSuspendTime");
    }

    @Override
    public void setRealDuration(Long realDuration) {
        dynamicObject.set("realDuration", realDuration);
    }

    @Override
    public void setSuspendDuration(Long suspendDuration) {
        dynamicObject.set("suspendDuration", suspendDuration);
    }

    @Override
    public void setUndoSuspendTime(Date undoSuspendTime) {
        dynamicObject.set("undoSuspendTime", undoSuspendTime);
    }

    @Override
    public Long getRealDuration() {
        Object v = dynamicObject.get("realDuration");
        return v == null ? null : dynamicObject.getLong("realDuration");
    }

    @Override
    public Long getSuspendDuration() {
        Object v = dynamicObject.get("suspendDuration");
        return v == null ? null : dynamicObject.getLong("suspendDuration");
    }
}
