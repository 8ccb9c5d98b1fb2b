/*
 * Compensation event subscription that inherits every accessor from EventSubscriptionEntityImpl
 * and reuses the wf_eventsubscr type, so only its Java type differs from a plain subscription.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.dataentity.entity.DynamicObject;

public class CompensateEventSubscriptionEntityImpl extends EventSubscriptionEntityImpl implements CompensateEventSubscriptionEntity {

    private static final long serialVersionUID = 1L;

    public CompensateEventSubscriptionEntityImpl() {
    }

    public CompensateEventSubscriptionEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_eventsubscr";
    }
}
