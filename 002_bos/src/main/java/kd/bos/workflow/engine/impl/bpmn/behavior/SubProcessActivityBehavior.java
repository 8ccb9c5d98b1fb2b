/*
 * Starts an embedded sub-process: execute picks the plain start event from the sub-process's
 * elements, deactivates the incoming execution and plans a child scope execution at that event on
 * the agenda. The sub-process model is set once at construction and exposed through getSubProcess.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.StartEvent;
import kd.bos.workflow.bpmn.model.SubProcess;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.exception.WFException;

/**
 * Embedded sub-process: a child execution (the scope of the sub-process) starts at its plain start
 * event; the parent waits and leaves when the sub-process has ended.
 */
public class SubProcessActivityBehavior extends AbstractBpmnActivityBehavior {

    private static final long serialVersionUID = 1L;

    protected SubProcess subProcess;

    public SubProcessActivityBehavior(SubProcess subProcess) {
        this.subProcess = subProcess;
    }

    @Override
    public void execute(DelegateExecution execution) {
        StartEvent startElement = null;
        // The first start event in element order without event definitions wins; start events
        // carrying definitions are passed over.
        for (FlowElement element : subProcess.getFlowElements()) {
            if (element instanceof StartEvent && ((StartEvent)element).getEventDefinitions().isEmpty()) {
                startElement = (StartEvent)element;
                break;
            }
        }
        // With no plain start event the command fails with WFException instead of leaving the
        // parent inactive.
        if (startElement == null) {
            throw new WFException(String.format("no initial activity found for sub-process [%s]", subProcess.getId()));
        }
        ExecutionEntity executionEntity = (ExecutionEntity)execution;
        executionEntity.setActive(false);
        ExecutionEntity subProcessExecution =
            Context.getCommandContext().getExecutionEntityManager().createChildExecution(executionEntity);
        subProcessExecution.setScope(true);
        // The current element must be set before planning, because the continue operation proceeds
        // from it.
        subProcessExecution.setCurrentFlowElement(startElement);
        Context.getAgenda().planContinueProcessOperation(subProcessExecution);
    }

    public SubProcess getSubProcess() {
        return subProcess;
    }
}
