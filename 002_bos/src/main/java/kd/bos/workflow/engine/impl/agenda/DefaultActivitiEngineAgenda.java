/*
 * Keeps the pending engine operations of one command context in a first-in, first-out queue. Each
 * plan method wraps its execution and arguments in an operation object bound to the same command
 * context, then appends it through planOperation. Whoever drains the agenda checks isEmpty, takes
 * the head with getNextOperation and runs it. getCurrentOperation reports the operation taken last
 * until the next poll. An operation planned while another runs goes behind those already waiting,
 * so it runs after them rather than at once.
 */
package kd.bos.workflow.engine.impl.agenda;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * The agenda of one command context: a queue of operations run first in, first out.
 */
public class DefaultActivitiEngineAgenda implements ActivitiEngineAgenda {

    private static final Log logger = LogFactory.getLog(DefaultActivitiEngineAgenda.class);

    /**
     * Operations not yet taken. planOperation appends at the tail and getNextOperation removes
     * from the head, which gives the first-in, first-out order.
     */
    protected LinkedList<Runnable> operations = new LinkedList<>();
    protected CommandContext commandContext;
    /**
     * The operation last returned by getNextOperation. It is not cleared when that operation
     * finishes, and it becomes null once a poll finds the queue empty.
     */
    protected Runnable currentOperation;

    public DefaultActivitiEngineAgenda(CommandContext commandContext) {
        this.commandContext = commandContext;
    }

    @Override
    public boolean isEmpty() {
        return operations.isEmpty();
    }

    @Override
    public Runnable getNextOperation() {
        // poll returns null on an empty queue. A call after the last operation therefore stores
        // and returns null instead of throwing.
        currentOperation = operations.poll();
        return currentOperation;
    }

    @Override
    public Runnable getCurrentOperation() {
        return currentOperation;
    }

    @Override
    public void planOperation(Runnable operation) {
        operations.add(operation);
        // The guard keeps the message string from being built when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug("Operation " + operation.getClass() + " added to agenda");
        }
    }

    @Override
    public void planContinueProcessOperation(ExecutionEntity execution) {
        planOperation(new ContinueProcessOperation(commandContext, execution));
    }

    @Override
    public void planContinueProcessSynchronousOperation(ExecutionEntity execution) {
        // Builds the same operation as planContinueProcessOperation but passes its two flags as
        // true, false. The compensation plan below passes false, true.
        planOperation(new ContinueProcessOperation(commandContext, execution, true, false));
    }

    @Override
    public void planContinueProcessInCompensation(ExecutionEntity execution) {
        planOperation(new ContinueProcessOperation(commandContext, execution, false, true));
    }

    @Override
    public void planContinueMultiInstanceOperation(ExecutionEntity execution) {
        // Passes false for the flag here and true in the synchronous variant below; apart from
        // that, the two plans build the same operation.
        planOperation(new ContinueMultiInstanceOperation(commandContext, execution, false));
    }

    @Override
    public void planContinueMultiInstanceSynchronousOperation(ExecutionEntity execution) {
        planOperation(new ContinueMultiInstanceOperation(commandContext, execution, true));
    }

    @Override
    public void planTakeOutgoingSequenceFlowsOperation(ExecutionEntity execution, boolean evaluateConditions) {
        planOperation(new TakeOutgoingSequenceFlowsOperation(commandContext, execution, evaluateConditions));
    }

    @Override
    public void planEndExecutionOperation(ExecutionEntity execution) {
        planOperation(new EndExecutionOperation(commandContext, execution));
    }

    @Override
    public void planTriggerExecutionOperation(ExecutionEntity execution) {
        planOperation(new TriggerExecutionOperation(commandContext, execution));
    }

    @Override
    public void planDestroyScopeOperation(ExecutionEntity execution) {
        planOperation(new DestroyScopeOperation(commandContext, execution));
    }

    @Override
    public void planExecuteBehaviorOperation(ExecutionEntity execution, boolean forceSynchronousOperation) {
        planOperation(new ExecuteBehaviorOperation(commandContext, execution, forceSynchronousOperation));
    }

    @Override
    public void planExecutionConvertOperation(ExecutionEntity execution, String entityNumber,
        Collection<String> businessKeys, Map<String, Object> variables) {
        // There are two conversion plans. This one carries the entity number, business keys and
        // variables, and the overload below carries only an incoming flow id.
        planOperation(new ExecutionConvertOperation(commandContext, execution, entityNumber, businessKeys, variables));
    }

    @Override
    public void planExecutionConvertOperation(ExecutionEntity execution, String incomingFlow) {
        planOperation(new ExecutionConvertOperation(commandContext, execution, incomingFlow));
    }

    @Override
    public void planAbandonProcessOperation(ExecutionEntity execution, ILocaleString reason, String deleteReason,
        Object cause) {
        // The reason, delete reason and cause are handed to the abandon operation unchanged.
        planOperation(new AbandonProcessOperation(commandContext, execution, reason, deleteReason, cause));
    }
}
