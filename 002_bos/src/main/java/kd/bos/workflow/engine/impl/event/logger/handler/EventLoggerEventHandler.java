/*
 * The contract EventLogger drives for each event: setEvent and setTimeStamp are called on a fresh
 * instance, then generateEventLogEntry, whose non-null result is inserted.
 */
package kd.bos.workflow.engine.impl.event.logger.handler;

import java.util.Date;

import kd.bos.workflow.engine.delegate.event.ActivitiEvent;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventLogEntryEntity;

/**
 * Turns one engine event into an event-log entry.
 */
public interface EventLoggerEventHandler {

    EventLogEntryEntity generateEventLogEntry(CommandContext commandContext);

    void setEvent(ActivitiEvent event);

    void setTimeStamp(Date timeStamp);
}
