package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;


public class ProcessInfoDetailEntityImpl extends AbstractEntity implements ProcessInfoDetailEntity {

    private static final long serialVersionUID = 1L;

    public ProcessInfoDetailEntityImpl() {
    }

    public ProcessInfoDetailEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getActivityId() {
        return dynamicObject.getString("activityId");
    }

    @Override
    public String getActivityType() {
        return dynamicObject.getString("activityType");
    }

    @Override
    public Long getProcessInfoId() {
        return normalizeId(dynamicObject.getLong("processInfoId"));
    }

    @Override
    public void setActivityId(String activityId) {
        dynamicObject.set("activityId", activityId);
    }

    @Override
    public void setActivityType(String activityType) {
        dynamicObject.set("activityType", activityType);
    }

    @Override
    public void setProcessInfoId(Long processInfoId) {
        dynamicObject.set("processInfoId", processInfoId);
    }
}
