/*
 * Logs an asynchronous message send. It records the stack trace of any failure and the message
 * data, then builds an entry whose type text combines the message name, the event type code and
 * the job id. After that it fills job id, bill number, job type and element id, but only where the
 * entry created by the base helper left them empty. Events that are not ActivitiAsyncMessageEvent
 * produce no entry.
 */
package kd.bos.workflow.engine.impl.event.logger.handler;

import java.util.HashMap;
import java.util.Map;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiAsyncMessageEvent;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventLogEntryEntity;

/**
 * 异步发送消息事件处理器
 */
public class AsyncMessageEventHandler extends AbstractDatabaseEventLoggerEventHandler {

    @Override
    public EventLogEntryEntity generateEventLogEntry(CommandContext commandContext) {
        // Any other event type returns null here instead of throwing, unlike the sibling handlers.
        if (event instanceof ActivitiAsyncMessageEvent) {
            ActivitiAsyncMessageEvent messageEvent = (ActivitiAsyncMessageEvent) event;
            Map<String, Object> data = new HashMap<>();
            // The exception key is added only when a cause exists, so successful sends log just
            // the message data.
            if(messageEvent.getCause() != null) {
                this.putInMapIfNotNull(data, "exception", WfUtils.getExceptionStacktrace(messageEvent.getCause()));
            }
            this.putInMapIfNotNull(data, "messageData", messageEvent.getMessageData());
            EventLogEntryEntity eventLogEntry = this.createEventLogEntry(messageEvent.getProcessDefinitionId(), messageEvent.getProcessInstanceId(), messageEvent.getExecutionId(), null, messageEvent.getBusinessKey(), data);
            eventLogEntry.setElementId(messageEvent.getActivityId());
            // The first argument joins the message name and type code with '#', for example
            // "notify#" followed by the code. The second argument is the job id.
            String type = String.format(messageEvent.getType().getName(), messageEvent.getMessageName() + "#" + messageEvent.getType().getCode(), messageEvent.getJobId());
            eventLogEntry.setType(type);
            // Each of the following fills applies only when the field is still empty, so values
            // already set by createEventLogEntry are kept.
            if(WfUtils.isEmpty(eventLogEntry.getJobId())) {
                eventLogEntry.setJobId(messageEvent.getJobId());
            }
            if(WfUtils.isEmpty(eventLogEntry.getBillNo())) {
                // The bill number is looked up from the business key and the event's entity number
                // through the base class setBillNo.
                setBillNo(messageEvent.getBusinessKey(),eventLogEntry,messageEvent.getEntityNumber());
            }
            if(WfUtils.isEmpty(eventLogEntry.getJobType())) {
                // With no other job type present, the message name serves as the job type.
                eventLogEntry.setJobType(messageEvent.getMessageName());
            }
            if(WfUtils.isEmpty(eventLogEntry.getElementId())) {
                eventLogEntry.setElementId(messageEvent.getActivityId());
            }
            return eventLogEntry;
        }
        return null;
    }
}
