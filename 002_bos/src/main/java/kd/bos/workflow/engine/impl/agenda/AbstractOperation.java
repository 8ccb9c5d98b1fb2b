package kd.bos.workflow.engine.impl.agenda;

import java.util.List;

import kd.bos.workflow.bpmn.model.ActivitiListener;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.engine.delegate.BpmnError;
import kd.bos.workflow.engine.impl.bpmn.behavior.WarpGatewayActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.helper.BoundaryCompensationHelper;
import kd.bos.workflow.engine.impl.bpmn.parser.BpmnParse;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * One step of the agenda: it works on one execution inside the current command context.
 */
public abstract class AbstractOperation implements Runnable {

    protected CommandContext commandContext;
    protected ActivitiEngineAgenda agenda;
    protected ExecutionEntity execution;
    /** Set when an end listener threw a business error that was caught by compensation. */
    protected boolean enterBoundaryError;

    /**
     * Leaves context, agenda and execution null; the setters must fill them before run.
     */
    public AbstractOperation() {
    }

    public AbstractOperation(CommandContext commandContext, ExecutionEntity execution) {
        this.commandContext = commandContext;
        this.execution = execution;
        // The agenda is taken once from the command context. With no context it stays null, and
        // getAgenda falls back to the thread's context.
        this.agenda = commandContext != null ? commandContext.getAgenda() : null;
    }

    /**
     * The execution's current element; when only its activity id is known, the element is looked
     * up in the process model and kept on the execution.
     */
    protected FlowElement getCurrentFlowElement(final ExecutionEntity execution) {
        // The nodes of the model the execution runs on must have their behaviours.
        BpmnModel model = BpmnParse.ensureParsed(
            ProcessDefinitionUtil.getBpmnModel(execution.getProcessDefinitionId(), execution.getProcessInstanceId()));
        FlowElement current = execution.getCurrentFlowElement();
        // An element taken from another copy of the model (say the definition's, not the instance's)
        // may have no behaviour: the execution goes on with the same element of the instance's model.
        if (current instanceof FlowNode && ((FlowNode)current).getBehavior() == null && model != null
            && current.getId() != null) {
            FlowElement parsed = model.getFlowElement(current.getId());
            // Replaces the element only when the instance's model has a different object under
            // that id.
            if (parsed != null && parsed != current) {
                execution.setCurrentFlowElement(parsed);
                current = parsed;
            }
        }
        // A known element always wins over the activity id. The id is only used to look the
        // element up when none is set.
        if (current != null) {
            return current;
        } else if (execution.getCurrentActivityId() != null) {
            Process process =
                ProcessDefinitionUtil.getProcess(execution.getProcessDefinitionId(), execution.getProcessInstanceId());
            String activityId = execution.getCurrentActivityId();
            FlowElement currentFlowElement = process.getFlowElement(activityId, true);
            execution.setCurrentFlowElement(currentFlowElement);
            return currentFlowElement;
        }
        // With neither an element nor an activity id, callers get null and must handle it.
        return null;
    }

    /**
     * Runs the element's execution listeners of the given event ("start", "end", "take"). A business
     * error thrown by a listener starts compensation when the node is configured for it; the
     * normal branch is then not continued.
     */
    protected void executeExecutionListeners(FlowElement elementWithExecutionListeners, String eventType) {
        // Runs against this operation's own execution.
        executeExecutionListeners(elementWithExecutionListeners, execution, eventType);
    }

    protected void executeExecutionListeners(FlowElement elementWithExecutionListeners, ExecutionEntity executionEntity,
        String eventType) {
        if (elementWithExecutionListeners == null) {
            return;
        }
        List<ActivitiListener> listeners = elementWithExecutionListeners.getExecutionListeners();
        // With no listeners, the notification helper is not called at all.
        if (listeners == null || listeners.isEmpty()) {
            return;
        }
        try {
            commandContext.getProcessEngineConfiguration().getListenerNotificationHelper()
                .executeExecutionListeners(elementWithExecutionListeners, executionEntity, eventType);
        } catch (BpmnError error) {
            // When compensation takes the error, it is swallowed and the flag tells the operation
            // to stop its normal branch. Otherwise the same error is rethrown.
            if (BoundaryCompensationHelper.triggerCompensation(error, executionEntity, commandContext)) {
                enterBoundaryError = true;
            } else {
                throw error;
            }
        }
    }

    /** The node's own behaviour when it is wrapped by the join behaviour. */
    protected static Object unwrapBehavior(Object behavior) {
        // Unwraps only when the wrapper holds an inner behaviour; otherwise the wrapper itself is
        // returned.
        if (behavior instanceof WarpGatewayActivityBehavior
            && ((WarpGatewayActivityBehavior)behavior).getActivityBehavior() != null) {
            return ((WarpGatewayActivityBehavior)behavior).getActivityBehavior();
        }
        return behavior;
    }

    public CommandContext getCommandContext() {
        return commandContext;
    }

    public void setCommandContext(CommandContext commandContext) {
        this.commandContext = commandContext;
    }

    public ActivitiEngineAgenda getAgenda() {
        // Falls back to the agenda of the current thread's context when none was set.
        return agenda != null ? agenda : Context.getAgenda();
    }

    public void setAgenda(ActivitiEngineAgenda agenda) {
        this.agenda = agenda;
    }

    public ExecutionEntity getExecution() {
        return execution;
    }

    public void setExecution(ExecutionEntity execution) {
        this.execution = execution;
    }
}
