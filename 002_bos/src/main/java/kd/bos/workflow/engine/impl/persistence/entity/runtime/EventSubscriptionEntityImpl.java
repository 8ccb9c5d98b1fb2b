package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;


public class EventSubscriptionEntityImpl extends AbstractEntity implements EventSubscriptionEntity {

    private static final long serialVersionUID = 1L;

    public EventSubscriptionEntityImpl() {
    }

    public EventSubscriptionEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_eventsubscr";
    }

    @Override
    public String getBusinesskey() {
        return dynamicObject.getString("businesskey");
    }

    @Override
    public Long getExecutionId() {
        return normalizeId(dynamicObject.getLong("executionId"));
    }
}
