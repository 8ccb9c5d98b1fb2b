/*
 * Static factories that build each kind of engine event and set the fields that identify it. The
 * ids reach an event in one of two ways. The entity factories without explicit ids call
 * populateEventWithCurrentContext, which copies execution, instance, definition and business key
 * from a TaskEntity, ExecutionEntity or ExecuteJob entity. Most other factories take the ids as
 * arguments and set them directly. Activity and join events share fillActivity, and the three
 * async-message overloads chain into the one that takes every field. Nothing is kept between
 * calls.
 */
package kd.bos.workflow.engine.delegate.event.impl;

import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.delegate.event.ActivitiActivityEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEntityEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.runtime.ExecuteJob;

/**
 * Builds the events the engine dispatches, filling in the execution, instance, definition and
 * bill from the entity when it is known.
 */
public final class ActivitiEventBuilder {

    /**
     * Private, so the class is used only through its static methods.
     */
    private ActivitiEventBuilder() {
    }

    /**
     * Carries only the type; execution, instance, definition and business key stay null.
     */
    public static ActivitiEvent createEvent(ActivitiEventType type) {
        return new ActivitiEventImpl(type);
    }

    /**
     * Ids come from the entity through populateEventWithCurrentContext; for an entity of any other
     * class they stay null.
     */
    public static ActivitiEntityEvent createEntityEvent(ActivitiEventType type, Object entity) {
        ActivitiEntityEventImpl newEvent = new ActivitiEntityEventImpl(entity, type);
        populateEventWithCurrentContext(newEvent);
        return newEvent;
    }

    /**
     * Ids are set from the arguments and the entity is not inspected, so the business key stays
     * null, unlike the two-argument overload, which may take it from the entity.
     */
    public static ActivitiEntityEvent createEntityEvent(ActivitiEventType type, Object entity, Long executionId,
        Long processInstanceId, Long processDefinitionId) {
        ActivitiEntityEventImpl newEvent = new ActivitiEntityEventImpl(entity, type);
        newEvent.setExecutionId(executionId);
        newEvent.setProcessInstanceId(processInstanceId);
        newEvent.setProcessDefinitionId(processDefinitionId);
        return newEvent;
    }

    /**
     * Same context rule as createEntityEvent(type, entity): ids are copied from a task, execution
     * or job entity, otherwise left null.
     */
    @SuppressWarnings("rawtypes")
    public static ActivitiEntityEvent createEntityWithVariablesEvent(ActivitiEventType type, Object entity,
        java.util.Map variables, boolean localScope) {
        ActivitiEntityWithVariablesEventImpl newEvent =
            new ActivitiEntityWithVariablesEventImpl(entity, variables, localScope, type);
        populateEventWithCurrentContext(newEvent);
        return newEvent;
    }

    public static ActivitiActivityEvent createActivityEvent(ActivitiEventType type, String activityId,
        String activityName, Long executionId, Long processInstanceId, Long processDefinitionId, String businessKey,
        FlowElement flowElement) {
        ActivitiActivityEventImpl newEvent = new ActivitiActivityEventImpl(type);
        fillActivity(newEvent, activityId, activityName, executionId, processInstanceId, processDefinitionId,
            businessKey, flowElement);
        return newEvent;
    }

    /**
     * Built like an activity event but as a ProcessJoinEventImpl, then affectNodeId is recorded
     * after the shared fields.
     */
    public static ActivitiActivityEvent createProcessJoinEvent(ActivitiEventType type, String activityId,
        String activityName, Long executionId, Long processInstanceId, Long processDefinitionId, String businessKey,
        FlowElement flowElement, String affectNodeId) {
        ProcessJoinEventImpl newEvent = new ProcessJoinEventImpl(type);
        fillActivity(newEvent, activityId, activityName, executionId, processInstanceId, processDefinitionId,
            businessKey, flowElement);
        newEvent.setAffectNodeId(affectNodeId);
        return newEvent;
    }

    /**
     * Unlike fillActivity, the activity type is the caller's string rather than derived from a
     * flow element, and no business key is set.
     */
    public static ActivitiActivityCancelledEventImpl createActivityCancelledEvent(String activityId,
        String activityName, Long executionId, Long processInstanceId, Long processDefinitionId, String activityType,
        Object cause) {
        ActivitiActivityCancelledEventImpl newEvent = new ActivitiActivityCancelledEventImpl();
        newEvent.setActivityId(activityId);
        newEvent.setActivityName(activityName);
        newEvent.setExecutionId(executionId);
        newEvent.setProcessInstanceId(processInstanceId);
        newEvent.setProcessDefinitionId(processDefinitionId);
        newEvent.setActivityType(activityType);
        newEvent.setCause(cause);
        return newEvent;
    }

    public static ActivitiProcessCancelledEventImpl createProcessCancelledEvent(Long processInstanceId,
        Long processDefinitionId, String businessKey, Object cause) {
        ActivitiProcessCancelledEventImpl newEvent = new ActivitiProcessCancelledEventImpl();
        // The event is reported against the instance, so the instance id also serves as the
        // execution id.
        newEvent.setExecutionId(processInstanceId);
        newEvent.setProcessInstanceId(processInstanceId);
        newEvent.setProcessDefinitionId(processDefinitionId);
        newEvent.setBusinessKey(businessKey);
        newEvent.setCause(cause);
        return newEvent;
    }

    /**
     * No activity name or business key is set on a signal event.
     */
    public static ActivitiSignalEventImpl createSignalEvent(ActivitiEventType type, String activityId,
        String signalName, Object signalData, Long executionId, Long processInstanceId, Long processDefinitionId) {
        ActivitiSignalEventImpl newEvent = new ActivitiSignalEventImpl(type);
        newEvent.setActivityId(activityId);
        newEvent.setExecutionId(executionId);
        newEvent.setProcessDefinitionId(processDefinitionId);
        newEvent.setProcessInstanceId(processInstanceId);
        newEvent.setSignalName(signalName);
        newEvent.setSignalData(signalData);
        return newEvent;
    }

    public static ActivitiAsyncMessageEvent createAsyncMessageEvent(ActivitiEventType type, String messageName,
        Object messageData, String activityId, Long executionId, Long processInstanceId, Long processDefinitionId,
        String businessKey, Long jobId, String entityNumber) {
        ActivitiAsyncMessageEvent newEvent = new ActivitiAsyncMessageEvent(type);
        newEvent.setMessageName(messageName);
        newEvent.setMessageData(messageData);
        newEvent.setActivityId(activityId);
        newEvent.setExecutionId(executionId);
        newEvent.setProcessInstanceId(processInstanceId);
        newEvent.setProcessDefinitionId(processDefinitionId);
        newEvent.setBusinessKey(businessKey);
        newEvent.setJobId(jobId);
        newEvent.setEntityNumber(entityNumber);
        return newEvent;
    }

    public static ActivitiAsyncMessageEvent createAsyncMessageEvent(ActivitiEventType type, String messageName,
        Object messageData, ExecuteJob job) {
        // Unpacks the job: its element id becomes the activity id and its own id the jobId. The
        // job must not be null, since every field is read from it.
        return createAsyncMessageEvent(type, messageName, messageData, job.getElementId(), job.getExecutionId(),
            job.getProcessInstanceId(), job.getProcessDefinitionId(), job.getBusinessKey(), job.getId(),
            job.getEntityNumber());
    }

    public static ActivitiAsyncMessageEvent createAsyncMessageEvent(ActivitiEventType type, String messageName,
        Object messageData, ExecuteJob job, Throwable cause) {
        // Builds the event as the four-argument overload does, then attaches the given throwable
        // as the cause.
        ActivitiAsyncMessageEvent newEvent = createAsyncMessageEvent(type, messageName, messageData, job);
        newEvent.setCause(cause);
        return newEvent;
    }

    private static void fillActivity(ActivitiActivityEventImpl newEvent, String activityId, String activityName,
        Long executionId, Long processInstanceId, Long processDefinitionId, String businessKey,
        FlowElement flowElement) {
        newEvent.setActivityId(activityId);
        newEvent.setActivityName(activityName);
        newEvent.setExecutionId(executionId);
        newEvent.setProcessInstanceId(processInstanceId);
        newEvent.setProcessDefinitionId(processDefinitionId);
        newEvent.setBusinessKey(businessKey);
        newEvent.setFlowElement(flowElement);
        // A null flow element leaves the activity type unset.
        if (flowElement != null) {
            // The activity type is the model class's simple name; for example, an element of a
            // class named UserTask yields "UserTask".
            newEvent.setActivityType(flowElement.getClass().getSimpleName());
        }
    }

    /** Takes the execution, instance, definition and bill from the entity when it carries them. */
    protected static void populateEventWithCurrentContext(ActivitiEventImpl event) {
        // Only entity events carry an entity to read; any other event is left unchanged.
        if (!(event instanceof ActivitiEntityEvent)) {
            return;
        }
        Object entity = ((ActivitiEntityEvent)event).getEntity();
        // For a task, the execution id is the task's execution, not the task's own id.
        if (entity instanceof TaskEntity) {
            TaskEntity task = (TaskEntity)entity;
            event.setExecutionId(task.getExecutionId());
            event.setProcessInstanceId(task.getProcessInstanceId());
            event.setProcessDefinitionId(task.getProcessDefinitionId());
            event.setBusinessKey(task.getBusinessKey());
        } else if (entity instanceof ExecutionEntity) {
            ExecutionEntity execution = (ExecutionEntity)entity;
            event.setExecutionId(execution.getId());
            event.setProcessInstanceId(execution.getProcessInstanceId());
            event.setProcessDefinitionId(execution.getProcessDefinitionId());
            event.setBusinessKey(execution.getBusinessKey());
        } else if (entity instanceof ExecuteJob) {
            ExecuteJob job = (ExecuteJob)entity;
            event.setExecutionId(job.getExecutionId());
            event.setProcessInstanceId(job.getProcessInstanceId());
            event.setProcessDefinitionId(job.getProcessDefinitionId());
            event.setBusinessKey(job.getBusinessKey());
        }
    }
}
