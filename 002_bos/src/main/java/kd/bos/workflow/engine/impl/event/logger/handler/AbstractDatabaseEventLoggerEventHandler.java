/*
 * Base for handlers that turn one event into an event-log entity. EventLogger sets the event and
 * time stamp, then the subclass's generateEventLogEntry calls one of the createEventLogEntry
 * overloads with process ids and a payload map. The overloads chain from fewer to more arguments.
 * The shortest leaves every id null, the middle one takes the type from the event's type code, and
 * the full one creates and fills the entity. The entity is only created here, never inserted;
 * EventLogger inserts what is returned.
 */
package kd.bos.workflow.engine.impl.event.logger.handler;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEvent;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventLogEntryEntity;

/**
 * Base of the event-log handlers: holds the event and its time, and builds the entry with the
 * event's process data and a JSON payload.
 */
public abstract class AbstractDatabaseEventLoggerEventHandler implements EventLoggerEventHandler {

    protected ActivitiEvent event;
    protected Date timeStamp;

    protected EventLogEntryEntity createEventLogEntry(Map<String, Object> data) {
        // For events not tied to a process, all ids and the business key stay null.
        return createEventLogEntry(null, null, null, null, null, data);
    }

    protected EventLogEntryEntity createEventLogEntry(Long processDefinitionId, Long processInstanceId,
        Long executionId, Long taskId, String businessKey, Map<String, Object> data) {
        // A missing event or event type leaves the type null rather than failing.
        return createEventLogEntry(event != null && event.getType() != null ? event.getType().getCode() : null,
            processDefinitionId, processInstanceId, executionId, taskId, businessKey, data);
    }

    protected EventLogEntryEntity createEventLogEntry(String type, Long processDefinitionId, Long processInstanceId,
        Long executionId, Long taskId, String businessKey, Map<String, Object> data) {
        // Needs an active command context; the entry is created here but not saved.
        EventLogEntryEntity eventLogEntry =
            Context.getCommandContext().getEventLogEntryEntityManager().create();
        eventLogEntry.setProcessDefinitionId(processDefinitionId);
        eventLogEntry.setProcessInstanceId(processInstanceId);
        eventLogEntry.setExecutionId(executionId);
        eventLogEntry.setTaskId(taskId);
        eventLogEntry.setBusinessKey(businessKey);
        eventLogEntry.setType(type);
        // The time passed to setTimeStamp; it is null if that was not called first.
        eventLogEntry.setTimeStamp(timeStamp);
        // The whole payload map becomes one JSON string in the entry's data.
        eventLogEntry.setData(SerializationUtils.toJsonString(data));
        return eventLogEntry;
    }

    /** Puts the bill number of the business object on the entry. */
    protected void setBillNo(String businessKey, EventLogEntryEntity entry, String entityNumber) {
        // When either the business key or the entity number is empty, the bill number stays unset
        // and no lookup is made.
        if (WfUtils.isEmpty(businessKey) || WfUtils.isEmpty(entityNumber)) {
            return;
        }
        entry.setBillNo(TaskBehaviorUtil.getTaskBillNo(entityNumber, businessKey));
    }

    @Override
    public void setEvent(ActivitiEvent event) {
        this.event = event;
    }

    @Override
    public void setTimeStamp(Date timeStamp) {
        this.timeStamp = timeStamp;
    }

    /**
     * Keeps null values out of the payload, so absent fields are missing from the JSON rather than
     * stored as null.
     */
    public void putInMapIfNotNull(Map<String, Object> map, String key, Object value) {
        if (value != null) {
            map.put(key, value);
        }
    }
}
