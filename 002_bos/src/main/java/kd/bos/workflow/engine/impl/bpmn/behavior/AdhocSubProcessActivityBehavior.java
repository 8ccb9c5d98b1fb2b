package kd.bos.workflow.engine.impl.bpmn.behavior;

import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * Ad hoc sub-process: nothing starts by itself; its activities are started on demand, and the
 * sub-process ends by its completion condition (see TakeOutgoingSequenceFlowsOperation) or when
 * triggered.
 */
public class AdhocSubProcessActivityBehavior extends AbstractBpmnActivityBehavior {

    private static final long serialVersionUID = 1L;

    @Override
    public void execute(DelegateExecution execution) {
        ExecutionEntity executionEntity = (ExecutionEntity)execution;
        // It becomes a scope and stays active with nothing started, waiting for activities to be
        // started on demand.
        executionEntity.setScope(true);
        executionEntity.setActive(true);
    }

    @Override
    public void trigger(DelegateExecution execution, String signalName, Object signalData) {
        // Any trigger ends the sub-process. Leave hands off to the multi-instance behaviour when
        // there is one.
        leave(execution);
    }
}
