/*
 * Event subscription for signals. It adds no behaviour and only names the dynamic object type,
 * which is the same wf_eventsubscr type used by the inherited storage.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.dataentity.entity.DynamicObject;

public class SignalEventSubscriptionEntityImpl extends EventSubscriptionEntityImpl implements SignalEventSubscriptionEntity {

    private static final long serialVersionUID = 1L;

    public SignalEventSubscriptionEntityImpl() {
    }

    public SignalEventSubscriptionEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        // The dynamic object type that backs this entity.
        return "wf_eventsubscr";
    }
}
