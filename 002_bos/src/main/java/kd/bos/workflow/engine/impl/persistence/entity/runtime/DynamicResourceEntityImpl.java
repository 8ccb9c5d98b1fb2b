package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.dataentity.entity.ILocaleString;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;


public class DynamicResourceEntityImpl extends AbstractEntity implements DynamicResourceEntity {

    private static final long serialVersionUID = 1L;

    public DynamicResourceEntityImpl() {
    }

    public DynamicResourceEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_dynresource";
    }

    @Override
    public Long getActivityId() {
        return normalizeId(dynamicObject.getLong("activityId"));
    }

    @Override
    public Long getActivityInstanceId() {
        return normalizeId(dynamicObject.getLong("activityInstanceId"));
    }

    @Override
    public String getContent() {
        return dynamicObject.getString("content");
    }

    @Override
    public ILocaleString getName() {
        return dynamicObject.getLocaleString("name");
    }

    @Override
    public Long getProcessDefineId() {
        return normalizeId(dynamicObject.getLong("processDefineId"));
    }

    @Override
    public Long getProcessInstanceId() {
        return normalizeId(dynamicObject.getLong("processInstanceId"));
    }

    @Override
    public String getType() {
        return dynamicObject.getString("type");
    }
}
