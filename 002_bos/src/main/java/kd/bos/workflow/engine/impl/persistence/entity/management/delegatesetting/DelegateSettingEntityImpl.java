/*
 * Reads a delegation setting from a DynamicObject of type wf_delegatesetting. Ids pass through
 * normalizeId, and the class has no setters.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class DelegateSettingEntityImpl extends AbstractEntity implements DelegateSettingEntity {

    private static final long serialVersionUID = 1L;

    public DelegateSettingEntityImpl() {
    }

    public DelegateSettingEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        // Matches the entity name that DelegateSettingEntityManagerImpl uses.
        return "wf_delegatesetting";
    }

    @Override
    public Long getAssignorId() {
        return normalizeId(dynamicObject.getLong("assignorId"));
    }

    @Override
    public String getStatus() {
        return dynamicObject.getString("status");
    }

    @Override
    public Long getTrusteeId() {
        return normalizeId(dynamicObject.getLong("trusteeId"));
    }

    @Override
    public Boolean isReceiveTodoTask() {
        return dynamicObject.getBoolean("receiveTodoTask");
    }
}
