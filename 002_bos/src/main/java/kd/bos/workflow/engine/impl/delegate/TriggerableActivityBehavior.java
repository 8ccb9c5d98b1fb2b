package kd.bos.workflow.engine.impl.delegate;

import kd.bos.workflow.engine.delegate.DelegateExecution;

/**
 * A node that waits (a task, a receive event) and goes on when triggered.
 */
public interface TriggerableActivityBehavior extends ActivityBehavior {

    /**
     * Called when the waiting node is triggered, with the signal's name and data.
     */
    void trigger(DelegateExecution execution, String signalEvent, Object signalData);
}
