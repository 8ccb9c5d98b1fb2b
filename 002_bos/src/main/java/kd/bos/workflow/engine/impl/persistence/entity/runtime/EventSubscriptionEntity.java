package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;


public interface EventSubscriptionEntity extends Entity {

    String getBusinesskey();

    Long getExecutionId();
}
