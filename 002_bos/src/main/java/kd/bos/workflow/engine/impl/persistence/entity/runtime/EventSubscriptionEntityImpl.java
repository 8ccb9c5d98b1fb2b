/*
 * Keeps every subscription property in a wf_eventsubscr dynamic object under a key of the same
 * name, reading ids through normalizeId and the rest as strings. It is the base of
 * CompensateEventSubscriptionEntityImpl, which wraps the same type. It is also the class
 * EventSubscriptionEntityManagerImpl.newEntity falls back to for event types other than signal and
 * compensate.
 */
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
    public String getEventType() {
        // eventType decides which Java class newEntity builds, so changing it on an entity already
        // in memory does not change that object's class.
        return dynamicObject.getString("eventType");
    }

    @Override
    public void setEventType(String eventType) {
        dynamicObject.set("eventType", eventType);
    }

    @Override
    public String getEventName() {
        return dynamicObject.getString("eventName");
    }

    @Override
    public void setEventName(String eventName) {
        dynamicObject.set("eventName", eventName);
    }

    @Override
    public Long getExecutionId() {
        // Id getters pass getLong through normalizeId; setters store the Long given.
        return normalizeId(dynamicObject.getLong("executionId"));
    }

    @Override
    public void setExecutionId(Long executionId) {
        dynamicObject.set("executionId", executionId);
    }

    @Override
    public Long getProcessInstanceId() {
        return normalizeId(dynamicObject.getLong("processInstanceId"));
    }

    @Override
    public void setProcessInstanceId(Long processInstanceId) {
        dynamicObject.set("processInstanceId", processInstanceId);
    }

    @Override
    public Long getProcessDefinitionId() {
        return normalizeId(dynamicObject.getLong("processDefinitionId"));
    }

    @Override
    public void setProcessDefinitionId(Long processDefinitionId) {
        dynamicObject.set("processDefinitionId", processDefinitionId);
    }

    @Override
    public String getActivityId() {
        return dynamicObject.getString("activityId");
    }

    @Override
    public void setActivityId(String activityId) {
        dynamicObject.set("activityId", activityId);
    }

    @Override
    public String getBusinesskey() {
        // The key is spelled businesskey in lower case, unlike businessKey in the event log; the
        // manager's filters use this exact spelling.
        return dynamicObject.getString("businesskey");
    }

    @Override
    public void setBusinesskey(String businesskey) {
        dynamicObject.set("businesskey", businesskey);
    }

    @Override
    public String getOperation() {
        // insertWaitEventSubscription writes the event name into operation too, which is what the
        // business-key finder filters on.
        return dynamicObject.getString("operation");
    }

    @Override
    public void setOperation(String operation) {
        dynamicObject.set("operation", operation);
    }

    @Override
    public String getConfiguration() {
        return dynamicObject.getString("configuration");
    }

    @Override
    public void setConfiguration(String configuration) {
        dynamicObject.set("configuration", configuration);
    }

    @Override
    public String getVersion() {
        return dynamicObject.getString("version");
    }

    @Override
    public void setVersion(String version) {
        dynamicObject.set("version", version);
    }
}
