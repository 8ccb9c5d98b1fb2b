package kd.bos.workflow.engine.impl.bpmn.behavior;

import kd.bos.workflow.bpmn.model.EndEvent;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * Terminate end event: the whole process instance ends at once, other active branches included.
 */
public class TerminateEndEventActivityBehavior extends FlowNodeActivityBehavior {

    private static final long serialVersionUID = 1L;

    /**
     * The same reason goes into the history record of the instance's end and into the deletion of
     * the instance.
     */
    public static final String DELETE_REASON = "terminate end event";

    protected EndEvent endEvent;

    public TerminateEndEventActivityBehavior(EndEvent endEvent) {
        this.endEvent = endEvent;
    }

    @Override
    public void execute(DelegateExecution execution) {
        CommandContext commandContext = Context.getCommandContext();
        ExecutionEntity executionEntity = (ExecutionEntity)execution;
        ExecutionEntity processInstance = executionEntity.getProcessInstance();
        logger.info(String.format("terminate end event [%s] ends process instance [%s]", endEvent.getId(),
            processInstance.getId()));
        // History records this event's own activity end first, then the instance's end with the
        // terminate reason and this event's id, while the instance still exists; deleting it comes
        // last.
        commandContext.getHistoryManager().recordActivityEnd(executionEntity, null);
        commandContext.getHistoryManager().recordProcessInstanceEnd(processInstance, DELETE_REASON, endEvent.getId());
        // PROCESS_COMPLETED is sent only when the dispatcher is enabled, and always before the
        // instance is deleted.
        if (commandContext.getEventDispatcher().isEnabled()) {
            commandContext.getEventDispatcher().dispatchEvent(
                ActivitiEventBuilder.createEntityEvent(ActivitiEventType.PROCESS_COMPLETED, processInstance));
        }
        commandContext.getExecutionEntityManager().deleteProcessInstance(processInstance.getId(), DELETE_REASON, false);
    }

    public EndEvent getEndEvent() {
        return endEvent;
    }
}
