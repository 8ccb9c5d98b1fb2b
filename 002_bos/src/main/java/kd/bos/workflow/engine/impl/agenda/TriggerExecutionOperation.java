/*
 * Wakes a waiting execution by triggering the behaviour of its current flow node, with null for
 * both extra trigger arguments. It throws a WFException when the current element is not a flow
 * node or its behaviour cannot be triggered.
 */
package kd.bos.workflow.engine.impl.agenda;

import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.engine.impl.delegate.TriggerableActivityBehavior;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.exception.WFException;

/**
 * Wakes a waiting execution: the behaviour of its current node is triggered.
 */
public class TriggerExecutionOperation extends AbstractOperation {

    public TriggerExecutionOperation(CommandContext commandContext, ExecutionEntity execution) {
        super(commandContext, execution);
    }

    @Override
    public void run() {
        FlowElement currentFlowElement = getCurrentFlowElement(execution);
        if (currentFlowElement instanceof FlowNode) {
            Object activityBehavior = ((FlowNode)currentFlowElement).getBehavior();
            // Only a behaviour implementing TriggerableActivityBehavior can be woken. The return
            // after the trigger keeps the not-triggerable exception below from being thrown.
            if (activityBehavior instanceof TriggerableActivityBehavior) {
                ((TriggerableActivityBehavior)activityBehavior).trigger(execution, null, null);
                return;
            }
            throw new WFException(String.format("cannot trigger execution [%s]: behaviour of [%s] is not triggerable",
                execution.getId(), currentFlowElement.getId()));
        }
        throw new WFException(String.format("cannot trigger execution [%s]: no current flow node", execution.getId()));
    }
}
