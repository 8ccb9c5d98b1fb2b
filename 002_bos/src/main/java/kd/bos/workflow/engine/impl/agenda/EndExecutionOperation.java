/*
 * Ends an execution and, when no sibling branch is still active, the process instance above it.
 * run takes the instance path when the execution is the instance itself and the regular path
 * otherwise. The regular path deletes the execution, lets a bill execution parent go inactive once
 * its last active child is gone, and then either ends the process instance or has a finished
 * sub-process leave along its outgoing flows. Ending the instance fires the end listeners, records
 * the history end, dispatches the completion event and deletes the instance, then tells a calling
 * execution through its sub-process behaviour. Counting active children always leaves out the
 * execution this operation was created for.
 */
package kd.bos.workflow.engine.impl.agenda;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.EndEvent;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.SubProcess;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.delegate.SubProcessActivityBehavior;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.validation.validator.util.BpmnNodeValidateUtil;

/**
 * Ends an execution that reached an end. When no other branch of the process instance is still
 * active, or the end is the one a termination adds, the whole instance ends: its history is
 * closed, the completion event is sent, its runtime data are removed, and a calling process (call
 * activity) continues.
 */
public class EndExecutionOperation extends AbstractOperation {

    private static final Log logger = LogFactory.getLog(EndExecutionOperation.class);

    public EndExecutionOperation(CommandContext commandContext, ExecutionEntity execution) {
        super(commandContext, execution);
    }

    @Override
    public void run() {
        if (execution.isProcessInstanceType()) {
            handleProcessInstanceExecution(execution);
        } else {
            handleRegularExecution();
        }
    }

    protected void handleRegularExecution() {
        ExecutionEntityManager executionEntityManager = commandContext.getExecutionEntityManager();
        ExecutionEntity parent = execution.getParent();
        // The execution is deleted first. getNumberOfActiveChildExecutions skips its id anyway, so
        // the counts below are the same whether or not the child lookup still returns the deleted
        // row.
        executionEntityManager.deleteExecutionAndRelatedData(execution, null, false);
        // Example: a bill execution with children A (this one) and B (inactive) counts 0, so it is
        // set inactive and its own parent becomes the one checked below. If B were active, the
        // bill execution is left as it is and is itself the parent checked below.
        if (parent != null && parent.isBillExecution() && getNumberOfActiveChildExecutions(parent) == 0) {
            // a business flow's token stands under its bill execution, which is done with it
            parent.setActive(false);
            executionEntityManager.update(parent);
            parent = parent.getParent();
        }
        // An execution with no parent, even after the bill step, has nothing above it to end or
        // continue.
        if (parent == null) {
            return;
        }
        FlowElement parentElement = parent.getCurrentFlowElement();
        if (parent.isProcessInstanceType()) {
            // A termination end ends the instance even while other branches are active. Otherwise
            // the instance ends only when this was its last active child.
            // handleProcessInstanceExecution checks the same condition again.
            if (isTerminationEnd() || getNumberOfActiveChildExecutions(parent) == 0) {
                handleProcessInstanceExecution(parent);
            }
        } else if (parentElement instanceof SubProcess && getNumberOfActiveChildExecutions(parent) == 0) {
            // The sub-process is done: the parent leaves it.
            parent.setActive(true);
            executionEntityManager.update(parent);
            // The sub-process execution is reactivated and stored before the flow-taking operation
            // is queued. Passing true asks that operation to evaluate the flow conditions.
            getAgenda().planTakeOutgoingSequenceFlowsOperation(parent, true);
        }
    }

    protected void handleProcessInstanceExecution(ExecutionEntity processInstanceExecution) {
        // The check is repeated here because run calls this method directly for an instance
        // execution, without going through handleRegularExecution.
        if (!isTerminationEnd() && getNumberOfActiveChildExecutions(processInstanceExecution) > 0) {
            logger.info(String.format("process instance [%s] has active branches, not ended",
                processInstanceExecution.getId()));
            return;
        }
        Long processInstanceId = processInstanceExecution.getId();
        logger.info(String.format("process instance [%s] ended", processInstanceId));
        // The super execution is read before deleteProcessInstance removes the instance, so the
        // caller can still be reached afterwards.
        ExecutionEntity superExecution = processInstanceExecution.getSuperExecution();

        // Listeners run and history is closed while the instance still exists. The completion
        // event is also dispatched before the runtime rows are deleted.
        commandContext.getProcessEngineConfiguration().getListenerNotificationHelper().executeExecutionListeners(
            ProcessDefinitionUtil.getProcess(processInstanceExecution.getProcessDefinitionId(), processInstanceId),
            processInstanceExecution, "end");
        commandContext.getHistoryManager().recordProcessInstanceEnd(processInstanceExecution, null,
            processInstanceExecution.getCurrentActivityId());
        // An instance run from a testing plan marks that plan as succeeded.
        if (WfUtils.isNotEmpty(processInstanceExecution.getTestingPlanId())) {
            BpmnNodeValidateUtil.markTestingPlanSuccess(processInstanceExecution.getTestingPlanId());
        }
        if (commandContext.getEventDispatcher().isEnabled()) {
            commandContext.getEventDispatcher().dispatchEvent(
                ActivitiEventBuilder.createEntityEvent(ActivitiEventType.PROCESS_COMPLETED, processInstanceExecution));
        }
        commandContext.getExecutionEntityManager().deleteProcessInstance(processInstanceId, null, false);

        // A process started by a call activity hands its result back to the caller, which goes on.
        if (superExecution != null) {
            FlowElement caller = superExecution.getCurrentFlowElement();
            // a bill node calls through its call activity
            if (caller instanceof BillTask && ((BillTask)caller).getCallActivity() != null) {
                // When the caller is a bill task that holds a call activity, the behaviour of that
                // call activity is the one asked to complete.
                caller = ((BillTask)caller).getCallActivity();
            }
            // Only a flow node carries a behaviour. Any other element leaves behavior null, and
            // the caller is then not told.
            Object behavior = caller instanceof kd.bos.workflow.bpmn.model.FlowNode
                ? unwrapBehavior(((kd.bos.workflow.bpmn.model.FlowNode)caller).getBehavior())
                : null;
            if (behavior instanceof SubProcessActivityBehavior) {
                SubProcessActivityBehavior subProcessActivityBehavior = (SubProcessActivityBehavior)behavior;
                try {
                    // An exception from completing is logged with the sub-instance and rethrown,
                    // so completed is not reached in that case.
                    subProcessActivityBehavior.completing(superExecution, processInstanceExecution);
                } catch (RuntimeException e) {
                    logger.error("Error while completing sub process of execution " + processInstanceExecution, e);
                    throw e;
                }
                subProcessActivityBehavior.completed(superExecution);
            }
        }
    }

    /** The end event a termination adds (a dynamic end event) ends the instance with its other branches. */
    protected boolean isTerminationEnd() {
        FlowElement element = execution.getCurrentFlowElement();
        // Only an end event flagged as dynamic counts. A plain end event or any other element
        // gives false.
        return element instanceof EndEvent && element.isDynamic();
    }

    protected int getNumberOfActiveChildExecutions(ExecutionEntity parent) {
        int count = 0;
        List<ExecutionEntity> children =
            commandContext.getExecutionEntityManager().findChildExecutionsByParentExecutionId(parent.getId());
        for (ExecutionEntity child : children) {
            // This always skips the execution this operation ends, even when the parent being
            // counted is a grandparent or the instance. Example: children X (this one), Y active
            // and Z ended give a count of 1.
            if (child.getId().equals(execution.getId())) {
                continue;
            }
            if (child.isActive() && !child.isEnded()) {
                count++;
            }
        }
        return count;
    }
}
