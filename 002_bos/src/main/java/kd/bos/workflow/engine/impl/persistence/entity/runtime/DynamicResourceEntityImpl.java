/*
 * Backs the dynamic resource contract with a wf_dynresource dynamic object. Each getter reads and
 * each setter writes the same-named property, with ids read through normalizeId and texts as
 * ILocaleString. The keys activityId, processInstanceId and type must stay in step with the
 * filters in DynamicResourceEntityManagerImpl.hasAddFreeFlow.
 */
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
        // Same name as DynamicResourceEntityManagerImpl.getEntityName, whose getManagedEntityClass
        // returns this class.
        return "wf_dynresource";
    }

    @Override
    public String getActivityId() {
        return dynamicObject.getString("activityId");
    }

    @Override
    public Long getActivityInstanceId() {
        return normalizeId(dynamicObject.getLong("activityInstanceId"));
    }

    @Override
    public ILocaleString getContent() {
        return dynamicObject.getLocaleString("content");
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

    @Override
    public void setActivityId(String activityId) {
        dynamicObject.set("activityId", activityId);
    }

    @Override
    public void setActivityInstanceId(Long activityInstanceId) {
        dynamicObject.set("activityInstanceId", activityInstanceId);
    }

    @Override
    public void setContent(ILocaleString content) {
        dynamicObject.set("content", content);
    }

    @Override
    public void setName(ILocaleString name) {
        dynamicObject.set("name", name);
    }

    @Override
    public void setProcessDefineId(Long processDefineId) {
        dynamicObject.set("processDefineId", processDefineId);
    }

    @Override
    public void setProcessInstanceId(Long processInstanceId) {
        dynamicObject.set("processInstanceId", processInstanceId);
    }

    @Override
    public void setType(String type) {
        // type is the value hasAddFreeFlow matches exactly, together with processInstanceId and
        // activityId.
        dynamicObject.set("type", type);
    }
}
