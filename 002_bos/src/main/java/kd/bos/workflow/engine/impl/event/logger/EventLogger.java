/*
 * Listens to engine events. For each event type mapped to a handler class, it creates a fresh
 * handler by reflection and gives it the event and the engine clock's current time. It then
 * inserts the entry the handler builds through the current command context's event-log manager.
 * Events with no mapped handler, or sent outside a command context, are ignored. The mapping
 * starts with six types, two of which share one handler class, and addEventHandler can add or
 * replace entries.
 */
package kd.bos.workflow.engine.impl.event.logger;

import java.util.EnumMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.delegate.event.ActivitiEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEventListener;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.event.logger.handler.ActivityMessageEventHandler;
import kd.bos.workflow.engine.impl.event.logger.handler.ActivitySignaledEventHandler;
import kd.bos.workflow.engine.impl.event.logger.handler.AsyncMessageEventHandler;
import kd.bos.workflow.engine.impl.event.logger.handler.EventLoggerEventHandler;
import kd.bos.workflow.engine.impl.event.logger.handler.ProcessInstanceEndedEventHandler;
import kd.bos.workflow.engine.impl.event.logger.handler.TaskCompletedEventHandler;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventLogEntryEntity;

/**
 * Event listener that writes the engine events it has a handler for into the event log
 * (one entry per event, in the command that sent the event).
 */
public class EventLogger implements ActivitiEventListener {

    private static final Log logger = LogFactory.getLog(EventLogger.class);

    /**
     * EnumMap keyed by event type holds one handler class per type, so a later put for the same
     * type replaces the earlier one.
     */
    protected Map<ActivitiEventType, Class<? extends EventLoggerEventHandler>> eventHandlers =
        new EnumMap<>(ActivitiEventType.class);

    public EventLogger() {
        eventHandlers.put(ActivitiEventType.TASK_COMPLETED, TaskCompletedEventHandler.class);
        eventHandlers.put(ActivitiEventType.PROCESS_CANCELLED, ProcessInstanceEndedEventHandler.class);
        eventHandlers.put(ActivitiEventType.ACTIVITY_SIGNALED, ActivitySignaledEventHandler.class);
        eventHandlers.put(ActivitiEventType.ACTIVITY_MESSAGE_RECEIVED, ActivityMessageEventHandler.class);
        eventHandlers.put(ActivitiEventType.JOB_EXECUTIONING, AsyncMessageEventHandler.class);
        eventHandlers.put(ActivitiEventType.JOB_EXECUTION_FAILURE, AsyncMessageEventHandler.class);
    }

    @Override
    public void onEvent(ActivitiEvent event) {
        Class<? extends EventLoggerEventHandler> handlerClass = eventHandlers.get(event.getType());
        CommandContext commandContext = Context.getCommandContext();
        if (handlerClass == null || commandContext == null) {
            return;
        }
        try {
            // A new instance per event, because handlers keep the event and time stamp as fields;
            // the class therefore needs an accessible no-argument constructor.
            EventLoggerEventHandler handler = handlerClass.getDeclaredConstructor().newInstance();
            handler.setEvent(event);
            handler.setTimeStamp(commandContext.getProcessEngineConfiguration().getClock().getCurrentTime());
            EventLogEntryEntity entry = handler.generateEventLogEntry(commandContext);
            // A handler may return null to skip logging this event.
            if (entry != null) {
                commandContext.getEventLogEntryEntityManager().insert(entry);
            }
        } catch (ReflectiveOperationException e) {
            // Only reflective construction failures are caught and logged, and the event is then
            // dropped; anything thrown by the handler itself leaves onEvent.
            logger.warn("Could not create event logger handler " + handlerClass.getName(), e);
        }
    }

    /**
     * Registering a null class makes the type ignored again, since onEvent skips a null class.
     */
    public void addEventHandler(ActivitiEventType eventType, Class<? extends EventLoggerEventHandler> handlerClass) {
        eventHandlers.put(eventType, handlerClass);
    }

    @Override
    public boolean isFailOnException() {
        // Marks failures of this logger as not fatal to the command that fired the event.
        return false;
    }
}
