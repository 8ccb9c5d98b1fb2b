/*
 * Starts a single instance of a multi-instance node. First it chooses between planning a deferred
 * run and running in place, and a deferred run skips the history record and listeners here. A run
 * in place records the activity start and runs start listeners before the behaviour, so history
 * and listeners see the instance first. A parallel multi-instance wrapper is peeled off so only
 * the inner per-instance behaviour executes.
 */
package kd.bos.workflow.engine.impl.agenda;

import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.engine.impl.bpmn.behavior.ParallelMultiInstanceBehavior;
import kd.bos.workflow.engine.impl.delegate.ActivityBehavior;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.exception.WFException;

/**
 * Runs one instance of a multi-instance node: the node's inner behaviour executes on the
 * instance's execution (at once, or in an async job when the node is asynchronous), unless a start
 * listener's business error has gone to compensation.
 */
public class ContinueMultiInstanceOperation extends AbstractOperation {

    /**
     * When true, an asynchronous node still runs within this operation instead of being planned
     * again.
     */
    protected boolean forceSynchronousOperation;

    public ContinueMultiInstanceOperation(CommandContext commandContext, ExecutionEntity execution,
        boolean forceSynchronousOperation) {
        super(commandContext, execution);
        this.forceSynchronousOperation = forceSynchronousOperation;
    }

    @Override
    public void run() {
        FlowElement currentFlowElement = getCurrentFlowElement(execution);
        if (!(currentFlowElement instanceof FlowNode)) {
            throw new WFException(String.format("multi-instance execution [%s] has no flow node", execution.getId()));
        }
        FlowNode flowNode = (FlowNode)currentFlowElement;
        if (!forceSynchronousOperation && flowNode.isAsynchronous()) {
            getAgenda().planOperation(new ExecuteBehaviorOperation(commandContext, execution, false));
            return;
        }
        commandContext.getHistoryManager().recordActivityStart(execution);
        executeExecutionListeners(flowNode, "start");
        // Neither the behaviour nor the outgoing flows run once listeners have diverted the
        // execution.
        if (enterBoundaryError) {
            return;
        }
        Object behavior = unwrapBehavior(flowNode.getBehavior());
        // Running the wrapper itself here would treat the instance as a whole multi-instance node,
        // so only its inner behaviour is used.
        if (behavior instanceof ParallelMultiInstanceBehavior) {
            behavior = ((ParallelMultiInstanceBehavior)behavior).getInnerActivityBehavior();
        }
        // With no behaviour the instance finishes at once by leaving through its outgoing sequence
        // flows.
        if (behavior == null) {
            getAgenda().planTakeOutgoingSequenceFlowsOperation(execution, true);
            return;
        }
        ((ActivityBehavior)behavior).execute(execution);
    }
}
