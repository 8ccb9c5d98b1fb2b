package kd.bos.workflow.engine.impl.bpmn.helper;

import java.util.List;

import kd.bos.workflow.bpmn.model.Activity;
import kd.bos.workflow.bpmn.model.BoundaryEvent;
import kd.bos.workflow.bpmn.model.ErrorEventDefinition;
import kd.bos.workflow.bpmn.model.EventDefinition;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.delegate.BpmnError;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * Throws a business error up the executions: the first enclosing activity with an error boundary
 * event for the code (or for any code) catches it, its work is dropped and the process goes on
 * from that boundary event. Without a catcher the error is raised as a BpmnError.
 */
public final class ErrorPropagation {

    private ErrorPropagation() {
    }

    public static void propagateError(String errorCode, DelegateExecution execution) {
        CommandContext commandContext = Context.getCommandContext();
        ExecutionEntity current = (ExecutionEntity)execution;
        while (current != null) {
            BoundaryEvent catcher = findErrorBoundary(current.getCurrentFlowElement(), errorCode);
            if (catcher != null) {
                List<ExecutionEntity> children =
                    commandContext.getExecutionEntityManager().findChildExecutionsByParentExecutionId(current.getId());
                for (ExecutionEntity child : children) {
                    commandContext.getExecutionEntityManager().deleteExecutionAndRelatedData(child, "error " + errorCode, false);
                }
                commandContext.getHistoryManager().recordActivityEnd(current, "error " + errorCode);
                current.setActive(true);
                current.setCurrentFlowElement(catcher);
                Context.getAgenda().planTakeOutgoingSequenceFlowsOperation(current, true);
                return;
            }
            current = current.getParent();
        }
        throw new BpmnError(errorCode, "no catching boundary event for error " + errorCode);
    }

    protected static BoundaryEvent findErrorBoundary(FlowElement element, String errorCode) {
        if (!(element instanceof Activity) || ((Activity)element).getBoundaryEvents() == null) {
            return null;
        }
        for (BoundaryEvent boundaryEvent : ((Activity)element).getBoundaryEvents()) {
            if (boundaryEvent.getEventDefinitions() == null) {
                continue;
            }
            for (EventDefinition definition : boundaryEvent.getEventDefinitions()) {
                if (definition instanceof ErrorEventDefinition) {
                    String code = ((ErrorEventDefinition)definition).getErrorCode();
                    if (code == null || code.isEmpty() || code.equals(errorCode)) {
                        return boundaryEvent;
                    }
                }
            }
        }
        return null;
    }
}
