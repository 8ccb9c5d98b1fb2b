package kd.bos.workflow.engine.impl.agenda;

import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * The operations still to run in the current command. The command executor takes them one by one
 * (getNextOperation) until the agenda is empty; running an operation may plan new ones.
 */
public interface ActivitiEngineAgenda {

    /**
     * True when nothing is left to run; the command executor stops taking operations then.
     */
    boolean isEmpty();

    /**
     * Takes the next operation off the agenda, and it becomes the current one.
     */
    Runnable getNextOperation();

    /** The operation last taken from the agenda (the one running now), or null. */
    Runnable getCurrentOperation();

    /**
     * The operation runs after every operation already planned.
     */
    void planOperation(Runnable operation);

    /**
     * Plans a ContinueProcessOperation for the execution's current element.
     */
    void planContinueProcessOperation(ExecutionEntity execution);

    /**
     * Same, but an asynchronous node's behaviour runs in that operation instead of a later one.
     */
    void planContinueProcessSynchronousOperation(ExecutionEntity execution);

    /**
     * Same, but in compensation the activity's boundary events are not set up.
     */
    void planContinueProcessInCompensation(ExecutionEntity execution);

    void planContinueMultiInstanceOperation(ExecutionEntity execution);

    void planContinueMultiInstanceSynchronousOperation(ExecutionEntity execution);

    void planTakeOutgoingSequenceFlowsOperation(ExecutionEntity execution, boolean evaluateConditions);

    void planEndExecutionOperation(ExecutionEntity execution);

    void planTriggerExecutionOperation(ExecutionEntity execution);

    void planDestroyScopeOperation(ExecutionEntity execution);

    void planExecuteBehaviorOperation(ExecutionEntity execution, boolean forceSynchronousOperation);

    void planExecutionConvertOperation(ExecutionEntity execution, String entityNumber, Collection<String> businessKeys,
        Map<String, Object> variables);

    void planExecutionConvertOperation(ExecutionEntity execution, String incomingFlow);

    void planAbandonProcessOperation(ExecutionEntity execution, ILocaleString reason, String deleteReason,
        Object cause);
}
