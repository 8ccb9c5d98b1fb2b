/*
 * Turns a workflow message event into an event log entry. The activity name, activity type,
 * message name and message data go into a data map. The entry is built from the event's process
 * definition, process instance, execution and business key. Its readable type text and element id
 * are then set on the entry before it is returned. The event field and the helpers come from the
 * base class, and generateEventLogEntry expects the event to be an ActivitiMessageEvent.
 */
package kd.bos.workflow.engine.impl.event.logger.handler;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.engine.delegate.event.ActivitiMessageEvent;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventLogEntryEntity;

/**
 * 节点消息事件日志处理器
 */
public class ActivityMessageEventHandler extends AbstractDatabaseEventLoggerEventHandler {

    @Override
    public EventLogEntryEntity generateEventLogEntry(CommandContext commandContext) {
        // The cast is unchecked, so any other event type reaching this handler throws
        // ClassCastException.
        ActivitiMessageEvent messageEvent = (ActivitiMessageEvent) event;
        Map<String, Object> data = new HashMap<String, Object>();
        this.putInMapIfNotNull(data, "activityName", messageEvent.getActivityName());
        this.putInMapIfNotNull(data, "activityType", messageEvent.getActivityType());
        this.putInMapIfNotNull(data, "messageName", messageEvent.getMessageName());
        this.putInMapIfNotNull(data, "messageData", messageEvent.getMessageData());
        // The task id argument is null because a message event carries no task.
        EventLogEntryEntity ret = this.createEventLogEntry(messageEvent.getProcessDefinitionId(),
                                              messageEvent.getProcessInstanceId(), messageEvent.getExecutionId(), null,
                                              messageEvent.getBusinessKey(), data);
        // The event type's name is the format pattern. The first argument is the business-key
        // label plus the key in brackets when there is no activity name, and otherwise the node
        // label plus the activity name; for activity "Approve" that gives "节点[Approve]". The
        // second argument is the message name.
        String type = String.format(messageEvent.getType().getName(),
            messageEvent.getActivityName() == null
                    ? ResManager.loadKDString("业务主键[", "ActivityMessageEventHandler_1", "bos-wf-engine", new Object[0]) + messageEvent.getBusinessKey() + "]"
                    : ResManager.loadKDString("节点[","ActivityMessageEventHandler_2", "bos-wf-engine", new Object[0]) + messageEvent.getActivityName() + "]",
            messageEvent.getMessageName());
        ret.setType(type);
        // The element id is the activity id, and it is set even when the activity name was null.
        ret.setElementId(messageEvent.getActivityId());
        return ret;
    }
}
