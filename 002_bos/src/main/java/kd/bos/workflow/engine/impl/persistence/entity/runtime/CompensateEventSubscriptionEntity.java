package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;


public interface CompensateEventSubscriptionEntity extends EventSubscriptionEntity {

    String getBusinesskey();
}
