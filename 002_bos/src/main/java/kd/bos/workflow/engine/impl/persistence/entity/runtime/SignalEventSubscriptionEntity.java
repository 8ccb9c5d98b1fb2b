package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;


public interface SignalEventSubscriptionEntity extends EventSubscriptionEntity {

    void setActivityId(String activityId);

    void setEventName(String eventName);

    void setProcessDefinitionId(Long processDefinitionId);

    void setVersion(String version);
}
