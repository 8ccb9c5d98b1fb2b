/*
 * Advances an execution by one agenda step. run resolves the current element, possibly swapping it
 * for the instance model's copy or looking it up by activity id. It then takes either the node
 * branch or the flow branch, and finally runs the callbacks gathered in the shared list. Both
 * branches read the inherited enterBoundaryError flag, which is set when a listener's business
 * error went to compensation, and stop early when it is set. The flow branch only moves the
 * execution to the target and plans another ContinueProcessOperation, so the target node is
 * entered in a later step.
 */
package kd.bos.workflow.engine.impl.agenda;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.Activity;
import kd.bos.workflow.bpmn.model.BillRelationshipModel;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.BoundaryEvent;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.agenda.callback.ContinueProcessCallback;
import kd.bos.workflow.engine.impl.delegate.ActivityBehavior;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.exception.WFException;

/**
 * Moves an execution on: on a sequence flow it goes to the flow's target (a line converting its
 * bills by itself into a bill node plans their conversion there instead); on a flow node the node
 * is entered (history, boundary events, start listeners) and its behaviour runs, at once or in
 * an async job when the node is asynchronous. Callbacks added while the operation runs are done
 * at its end.
 */
public class ContinueProcessOperation extends AbstractOperation {

    private static final Log logger = LogFactory.getLog(ContinueProcessOperation.class);

    /**
     * When true, the node's behaviour runs within this operation even if the node is asynchronous.
     */
    protected boolean forceSynchronousOperation;
    /**
     * When true, no child executions are created for the activity's boundary events.
     */
    protected boolean inCompensation;
    /**
     * Callbacks run in insertion order after the branch returns.
     */
    protected List<ContinueProcessCallback> callbacks = new ArrayList<>();

    public ContinueProcessOperation(CommandContext commandContext, ExecutionEntity execution,
        boolean forceSynchronousOperation, boolean inCompensation) {
        super(commandContext, execution);
        this.forceSynchronousOperation = forceSynchronousOperation;
        this.inCompensation = inCompensation;
    }

    /**
     * Defaults to not forced synchronous and not in compensation.
     */
    public ContinueProcessOperation(CommandContext commandContext, ExecutionEntity execution) {
        this(commandContext, execution, false, false);
    }

    /**
     * The live list is returned, so callers add callbacks to it before run ends.
     */
    public List<ContinueProcessCallback> getCallbacks() {
        return callbacks;
    }

    @Override
    public void run() {
        FlowElement currentFlowElement = getCurrentFlowElement(execution);
        if (currentFlowElement instanceof FlowNode) {
            continueThroughFlowNode((FlowNode)currentFlowElement);
        } else if (currentFlowElement instanceof SequenceFlow) {
            continueThroughSequenceFlow((SequenceFlow)currentFlowElement);
        } else {
            // Reached for a null element, for example when there is neither an element nor an
            // activity id, and for any other element type.
            throw new WFException(String.format("no current flow element found or invalid type: %s, execution[%s]",
                currentFlowElement, execution.getId()));
        }
        // These also run after an early return caused by compensation, but not when a branch
        // throws.
        for (ContinueProcessCallback callback : callbacks) {
            callback.callback();
        }
    }

    protected void continueThroughFlowNode(FlowNode flowNode) {
        logger.info(String.format("ContinueProcessOperation[%s],execution[%s]", flowNode.getId(), execution.getId()));
        // The first node of the main process also fires the process's start listeners.
        if (flowNode.getParentContainer() instanceof Process && CollectionUtil.isEmpty(flowNode.getIncomingFlows())
            && execution.getParent() != null && execution.getParent().isProcessInstanceType()) {
            // These listeners run on the parent instance execution and bypass the compensation
            // catch, so a BpmnError from them propagates.
            Process process = (Process)flowNode.getParentContainer();
            if (CollectionUtil.isNotEmpty(process.getExecutionListeners())) {
                commandContext.getProcessEngineConfiguration().getListenerNotificationHelper()
                    .executeExecutionListeners(process, execution.getParent(), "start");
            }
        }

        // The start is recorded before boundary events and start listeners, so it stays recorded
        // even if a listener diverts into compensation.
        commandContext.getHistoryManager().recordActivityStart(execution);

        if (!inCompensation && flowNode instanceof Activity) {
            List<BoundaryEvent> boundaryEvents = ((Activity)flowNode).getBoundaryEvents();
            if (CollectionUtil.isNotEmpty(boundaryEvents)) {
                executeBoundaryEvents(boundaryEvents, execution);
            }
        }

        executeExecutionListeners(flowNode, "start");
        // Compensation has taken over, so the behaviour does not run and no job is planned.
        if (enterBoundaryError) {
            return;
        }

        // An asynchronous node with force false has its behaviour deferred to a planned
        // ExecuteBehaviorOperation; with force true it runs now.
        if (forceSynchronousOperation || !flowNode.isAsynchronous()) {
            executeSynchronous(flowNode);
        } else {
            getAgenda().planOperation(new ExecuteBehaviorOperation(commandContext, execution, false));
        }
    }

    protected void executeSynchronous(FlowNode flowNode) {
        // The cast assumes any behaviour set on the node is an ActivityBehavior.
        ActivityBehavior activityBehavior = (ActivityBehavior)flowNode.getBehavior();
        if (activityBehavior != null) {
            // ACTIVITY_STARTED is sent only for nodes with a behaviour, and before that behaviour
            // runs.
            if (commandContext.getEventDispatcher().isEnabled()) {
                commandContext.getEventDispatcher().dispatchEvent(ActivitiEventBuilder.createActivityEvent(
                    ActivitiEventType.ACTIVITY_STARTED, flowNode.getId(), flowNode.getName(), execution.getId(),
                    execution.getProcessInstanceId(), execution.getProcessDefinitionId(), execution.getBusinessKey(),
                    flowNode));
            }
            // This operation plans nothing further; how the execution leaves the node is up to the
            // behaviour.
            activityBehavior.execute(execution);
        } else {
            // A node without behaviour is passed straight through.
            getAgenda().planTakeOutgoingSequenceFlowsOperation(execution, true);
        }
    }

    protected void continueThroughSequenceFlow(SequenceFlow sequenceFlow) {
        // The events run in the order start, take, end, and each one stops the step if its error
        // went to compensation, which skips the history entries and the move to the target.
        if (CollectionUtil.isNotEmpty(sequenceFlow.getExecutionListeners())) {
            executeExecutionListeners(sequenceFlow, "start");
            if (enterBoundaryError) {
                return;
            }
            executeExecutionListeners(sequenceFlow, "take");
            if (enterBoundaryError) {
                return;
            }
            executeExecutionListeners(sequenceFlow, "end");
            if (enterBoundaryError) {
                return;
            }
        }
        // the flow taken is kept in the history between the node it leaves and the one it reaches
        commandContext.getHistoryManager().recordActivityStart(execution);
        commandContext.getHistoryManager().recordActivityEnd(execution, null);
        FlowElement targetFlowElement = sequenceFlow.getTargetFlowElement();
        // A null target makes the next operation's run throw.
        execution.setCurrentFlowElement(targetFlowElement);
        logger.info(String.format("sequenceFlow[%s] taken, execution[%s] goes to [%s]", sequenceFlow.getId(),
            execution.getId(), targetFlowElement == null ? null : targetFlowElement.getId()));
        // a line converting its bills by itself into a bill node converts them in a job; the bills
        // made there enter the node
        BillRelationshipModel relation = sequenceFlow.getBillRelationshipModel();
        // All four conditions must hold: the target is a BillTask, the type is "botpTargetBills",
        // the mode is "auto", and there is no variable "conversionTask.<targetId>". For a target
        // "BillTask1", the variable checked is "conversionTask.BillTask1"; once it is set, the
        // execution continues normally.
        if (targetFlowElement instanceof BillTask && relation != null && "botpTargetBills".equals(relation.getRelationType())
            && "auto".equals(relation.getConversionMode())
            && execution.getVariable("conversionTask." + targetFlowElement.getId()) == null) {
            commandContext.getProcessEngineConfiguration().getTaskHelper().planExecutionConversionAsync(commandContext,
                execution, sequenceFlow.getId());
            // No continue operation is planned here; the node is reached through the conversion.
            return;
        }
        // The target is entered in a later agenda step.
        getAgenda().planContinueProcessOperation(execution);
    }

    /** Each boundary event waits in its own child execution of the activity's execution. */
    protected void executeBoundaryEvents(List<BoundaryEvent> boundaryEvents, ExecutionEntity execution) {
        ExecutionEntityManager executionEntityManager = commandContext.getExecutionEntityManager();
        for (BoundaryEvent boundaryEvent : boundaryEvents) {
            // Events without definitions get no child execution.
            if (CollectionUtil.isEmpty(boundaryEvent.getEventDefinitions())) {
                continue;
            }
            ExecutionEntity childExecutionEntity = executionEntityManager.createChildExecution(execution);
            childExecutionEntity.setCurrentFlowElement(boundaryEvent);
            // The child is not a scope of its own.
            childExecutionEntity.setScope(false);
            ActivityBehavior boundaryEventBehavior = (ActivityBehavior)boundaryEvent.getBehavior();
            // The child execution is created and kept even when the event has no behaviour.
            if (boundaryEventBehavior != null) {
                boundaryEventBehavior.execute(childExecutionEntity);
            }
        }
    }
}
