package kd.bos.workflow.engine.impl.delegate;

import kd.bos.workflow.engine.delegate.DelegateExecution;

/**
 * A node that starts another process instance (call activity): told when that instance is
 * completing (to take its results over) and when it has completed (to go on).
 */
public interface SubProcessActivityBehavior extends ActivityBehavior {

    /**
     * Called before completed, while subProcessInstance still holds the results to take over.
     */
    void completing(DelegateExecution execution, DelegateExecution subProcessInstance);

    void completed(DelegateExecution execution);
}
