/*
 * Logs the end of a process instance. It loads the instance's execution entity by the event's
 * process instance id and records the instance name and this handler's timestamp as the end time.
 * The entry is always coded as PROCESS_COMPLETED, whatever type the incoming event had.
 */
package kd.bos.workflow.engine.impl.event.logger.handler;

import java.util.HashMap;
import java.util.Map;

import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiProcessCancelledEventImpl;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventLogEntryEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * 流程实例结束事件日志处理器
 */
public class ProcessInstanceEndedEventHandler extends AbstractDatabaseEventLoggerEventHandler {

    @Override
    public EventLogEntryEntity generateEventLogEntry(CommandContext commandContext) {
        // The event must be an ActivitiProcessCancelledEventImpl, or the cast throws.
        ActivitiProcessCancelledEventImpl evt = (ActivitiProcessCancelledEventImpl) event;
        // The result is used without a null check, so the instance must still be findable in this
        // command context.
        ExecutionEntity processInstanceEntity = commandContext.getExecutionEntityManager().findById(evt.getProcessInstanceId());
        Map<String, Object> data = new HashMap<String, Object>();
        this.putInMapIfNotNull(data, "name", processInstanceEntity.getName());
        this.putInMapIfNotNull(data, "endTime", this.timeStamp);
        // This overload takes the event code first. Execution id and task id are null, and
        // definition id, instance id and business key come from the loaded entity rather than the
        // event.
        EventLogEntryEntity ret = this.createEventLogEntry(ActivitiEventType.PROCESS_COMPLETED.getCode(), processInstanceEntity.getProcessDefinitionId(), processInstanceEntity.getId(), null, null, processInstanceEntity.getBusinessKey(), data);
        // The type text is the PROCESS_COMPLETED name formatted with the instance id.
        String type = String.format(ActivitiEventType.PROCESS_COMPLETED.getName(), processInstanceEntity.getId());
        ret.setType(type);
        return ret;
    }
}
