package kd.bos.workflow.engine.impl.bpmn.behavior;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.delegate.TriggerableActivityBehavior;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * Base of the node behaviours: by default a node is passed at once, leaving through its outgoing
 * sequence flows (conditions evaluated).
 */
public abstract class FlowNodeActivityBehavior implements TriggerableActivityBehavior {

    private static final long serialVersionUID = 1L;

    /**
     * Shared by every subclass, so their log lines carry this class's name.
     */
    protected static final Log logger = LogFactory.getLog(FlowNodeActivityBehavior.class);

    @Override
    public void execute(DelegateExecution execution) {
        leave(execution);
    }

    /** Leaves the node through the outgoing sequence flows whose conditions hold. */
    public void leave(DelegateExecution execution) {
        // true means the conditions on the outgoing flows are evaluated. The move is planned on
        // the agenda rather than done within this call.
        Context.getAgenda().planTakeOutgoingSequenceFlowsOperation((ExecutionEntity)execution, true);
    }

    /** Leaves the node through all outgoing sequence flows. */
    public void leaveIgnoreConditions(DelegateExecution execution) {
        // false takes every outgoing flow, whatever its condition.
        Context.getAgenda().planTakeOutgoingSequenceFlowsOperation((ExecutionEntity)execution, false);
    }

    /** A node waiting for a trigger (a called sub-process that ended) is left. */
    @Override
    public void trigger(DelegateExecution execution, String signalName, Object signalData) {
        leave(execution);
    }
}
