package kd.bos.workflow.engine.impl.delegate;

import java.io.Serializable;

import kd.bos.workflow.engine.delegate.DelegateExecution;

/**
 * What a node does when an execution arrives at it.
 */
public interface ActivityBehavior extends Serializable {

    /**
     * Called with the execution that has reached this node.
     */
    void execute(DelegateExecution execution);
}
