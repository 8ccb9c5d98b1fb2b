/*
 * Builds an event log entry for a signal that an activity caught. The activity name, activity
 * type, signal name and signal data go into a data map. The entry is created from the process ids
 * and business key, and then gets a readable type text and the activity id as its element id. It
 * follows the same steps as the message handler, with signal fields in place of message fields.
 */
package kd.bos.workflow.engine.impl.event.logger.handler;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.engine.delegate.event.ActivitiSignalEvent;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventLogEntryEntity;

/**
 * 事件触发日志处理器
 */
public class ActivitySignaledEventHandler extends AbstractDatabaseEventLoggerEventHandler {

    @Override
    public EventLogEntryEntity generateEventLogEntry(CommandContext commandContext) {
        // The cast is unchecked; the handler must only be registered for signal events.
        ActivitiSignalEvent signalEvent = (ActivitiSignalEvent) event;
        Map<String, Object> data = new HashMap<String, Object>();
        this.putInMapIfNotNull(data, "activityName", signalEvent.getActivityName());
        this.putInMapIfNotNull(data, "activityType", signalEvent.getActivityType());
        this.putInMapIfNotNull(data, "signalName", signalEvent.getSignalName());
        this.putInMapIfNotNull(data, "signalData", signalEvent.getSignalData());
        // The task id is null because a signal is not tied to a task.
        EventLogEntryEntity ret = this.createEventLogEntry(signalEvent.getProcessDefinitionId(), signalEvent.getProcessInstanceId(), signalEvent.getExecutionId(), null, signalEvent.getBusinessKey(), data);
        // When the activity name is null, the first argument falls back to the business-key label
        // with the key in brackets, so the text still names its source. The signal name fills the
        // second placeholder.
        String type = String
                .format(signalEvent.getType().getName(),
                        signalEvent.getActivityName() == null
                                ? ResManager.loadKDString("业务主键[", "ActivitySignaledEventHandler_1", "bos-wf-engine", new Object[0])
                                        + signalEvent.getBusinessKey() + "]"
                                : ResManager.loadKDString("节点[", "ActivitySignaledEventHandler_2", "bos-wf-engine", new Object[0])
                                        + signalEvent.getActivityName() + "]",
                        signalEvent.getSignalName());
        ret.setType(type);
        ret.setElementId(signalEvent.getActivityId());
        return ret;
    }
}
