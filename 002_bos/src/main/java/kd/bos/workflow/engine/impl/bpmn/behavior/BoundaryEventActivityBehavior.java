/*
 * Waits on a boundary event and, when triggered, either replaces the attached activity or runs
 * beside it. The interrupting flag is set at construction and chooses the path taken in trigger.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import java.util.List;

import kd.bos.workflow.bpmn.model.BoundaryEvent;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * Boundary event on an activity: its execution (a child of the activity's execution) waits. When
 * triggered, an interrupting event ends the activity (its tasks and other branches are removed)
 * and the activity's execution goes on from the boundary event; a non-interrupting one goes on in
 * its own execution and the activity stays.
 */
public class BoundaryEventActivityBehavior extends FlowNodeActivityBehavior {

    private static final long serialVersionUID = 1L;

    protected boolean interrupting;

    /**
     * Leaves interrupting false, so the event is non-interrupting unless setInterrupting(true) is
     * called.
     */
    public BoundaryEventActivityBehavior() {
    }

    public BoundaryEventActivityBehavior(boolean interrupting) {
        this.interrupting = interrupting;
    }

    @Override
    public void execute(DelegateExecution execution) {
        // waits for its event
    }

    @Override
    public void trigger(DelegateExecution execution, String triggerName, Object triggerData) {
        ExecutionEntity executionEntity = (ExecutionEntity)execution;
        CommandContext commandContext = Context.getCommandContext();
        if (interrupting) {
            executeInterruptingBehavior(executionEntity, commandContext);
        } else {
            // In the non-interrupting case only the boundary event's own execution moves on, with
            // its flow conditions evaluated; the attached activity keeps running.
            Context.getAgenda().planTakeOutgoingSequenceFlowsOperation(executionEntity, true);
        }
    }

    protected void executeInterruptingBehavior(ExecutionEntity executionEntity, CommandContext commandContext) {
        ExecutionEntity attachedExecution = executionEntity.getParent();
        BoundaryEvent boundaryEvent = (BoundaryEvent)executionEntity.getCurrentFlowElement();
        ExecutionEntityManager executionEntityManager = commandContext.getExecutionEntityManager();
        String deleteReason = "boundary event (" + boundaryEvent.getId() + ")";
        // With no parent execution there is nothing to interrupt, so the boundary execution simply
        // leaves.
        if (attachedExecution == null) {
            Context.getAgenda().planTakeOutgoingSequenceFlowsOperation(executionEntity, true);
            return;
        }
        // The attached activity's tasks are deleted first, then every child execution. The
        // boundary event's own execution is one of those children, so it is removed too, and the
        // flow continues on the parent.
        List<TaskEntity> tasks = commandContext.getTaskEntityManager().findTasksByExecutionId(attachedExecution.getId());
        for (TaskEntity task : tasks) {
            commandContext.getTaskEntityManager().deleteTask(task, deleteReason, false, true);
        }
        for (ExecutionEntity child : executionEntityManager.findChildExecutionsByParentExecutionId(attachedExecution.getId())) {
            executionEntityManager.deleteExecutionAndRelatedData(child, deleteReason, false);
        }
        // History for the attached activity is closed with the boundary reason before the
        // execution is reused.
        commandContext.getHistoryManager().recordActivityEnd(attachedExecution, deleteReason);
        attachedExecution.setCurrentTask(null);
        attachedExecution.setCurrentTaskId(null);
        attachedExecution.setActive(true);
        // The parent is cleared of its task, made active and pointed at the boundary event. This
        // makes the outgoing flows it takes the boundary event's, not the activity's.
        attachedExecution.setCurrentFlowElement(boundaryEvent);
        executionEntityManager.update(attachedExecution);
        Context.getAgenda().planTakeOutgoingSequenceFlowsOperation(attachedExecution, true);
    }

    public boolean isInterrupting() {
        return interrupting;
    }

    public void setInterrupting(boolean interrupting) {
        this.interrupting = interrupting;
    }
}
