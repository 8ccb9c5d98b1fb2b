/*
 * Reads the owner id from a processInfoId property when the object has one, and otherwise from the
 * id of its parent data object. The setter follows the same rule, so on an entry row without that
 * property the owner id always comes from the parent.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * 流程信息中的一个节点：包装流程信息的节点分录行；单独新建时用一个普通数据对象承载。
 */
public class ProcessInfoDetailEntityImpl extends AbstractEntity implements ProcessInfoDetailEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Lowercase property names, unlike the camel-case processInfoId.
     */
    private static final String ACTIVITYID = "activityid";
    private static final String ACTIVITYTYPE = "activitytype";
    private static final String PROCESSINFOID = "processInfoId";

    public ProcessInfoDetailEntityImpl() {
        // Builds its own typed object here, since getDynObjTypeName returns null for this class.
        this.dynamicObject = new DynamicObject(new DynamicObjectType("wf_processinfodetail"));
    }

    public ProcessInfoDetailEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    /** 没有独立的实体，不按类型名建数据对象 */
    @Override
    public String getDynObjTypeName() {
        return null;
    }

    @Override
    public String getActivityId() {
        return dynamicObject.getString(ACTIVITYID);
    }

    @Override
    public void setActivityId(String activityId) {
        dynamicObject.set(ACTIVITYID, activityId);
    }

    @Override
    public String getActivityType() {
        return dynamicObject.getString(ACTIVITYTYPE);
    }

    @Override
    public void setActivityType(String activityType) {
        dynamicObject.set(ACTIVITYTYPE, activityType);
    }

    /** 分录行取其所属流程信息的id */
    @Override
    public Long getProcessInfoId() {
        // Objects that define processInfoId read it directly; entry rows fall back to their
        // parent's id.
        if (dynamicObject.containsProperty(PROCESSINFOID)) {
            return normalizeId(dynamicObject.getLong(PROCESSINFOID));
        }
        Object parent = dynamicObject.getParent();
        // Null when there is neither the property nor a parent data object.
        return parent instanceof DynamicObject ? normalizeId(((DynamicObject) parent).getLong("id")) : null;
    }

    @Override
    public void setProcessInfoId(Long processInfoId) {
        // Writes only when the property exists or there is no parent object; on an entry row
        // without the property the call does nothing, because the owner id is taken from the
        // parent.
        if (dynamicObject.containsProperty(PROCESSINFOID) || !(dynamicObject.getParent() instanceof DynamicObject)) {
            dynamicObject.set(PROCESSINFOID, processInfoId);
        }
    }
}
