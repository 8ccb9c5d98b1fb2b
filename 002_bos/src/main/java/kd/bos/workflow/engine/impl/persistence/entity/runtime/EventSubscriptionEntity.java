/*
 * Contract for an event subscription row: the event's type and name, the execution, process
 * instance and definition it belongs to, the activity, the business key and document operation it
 * waits for, and a configuration string and a version. Each property has a getter and setter.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * 事件订阅：执行在某节点上等待的事件（消息、信号、补偿、等待）。
 */
public interface EventSubscriptionEntity extends Entity {

    String getEventType();

    void setEventType(String eventType);

    String getEventName();

    void setEventName(String eventName);

    Long getExecutionId();

    void setExecutionId(Long executionId);

    Long getProcessInstanceId();

    void setProcessInstanceId(Long processInstanceId);

    Long getProcessDefinitionId();

    void setProcessDefinitionId(Long processDefinitionId);

    String getActivityId();

    void setActivityId(String activityId);

    String getBusinesskey();

    void setBusinesskey(String businesskey);

    String getOperation();

    void setOperation(String operation);

    String getConfiguration();

    void setConfiguration(String configuration);

    String getVersion();

    void setVersion(String version);
}
