package kd.bos.workflow.engine.impl.agenda.callback;

import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.bpmn.behavior.FlowNodeActivityBehavior;

/**
 * Lets a node that is passed automatically (a skipped task, for example) leave only after the
 * operation that entered it has finished, so the node's start is complete before it ends.
 */
public class AutoLeaveWhenContinueProcessCallback implements ContinueProcessCallback {

    protected FlowNodeActivityBehavior behavior;
    protected DelegateExecution execution;

    public AutoLeaveWhenContinueProcessCallback(FlowNodeActivityBehavior behavior, DelegateExecution execution) {
        this.behavior = behavior;
        this.execution = execution;
    }

    @Override
    public void callback() {
        // Called from ContinueProcessOperation.run after the node has been handled, even when a
        // boundary error returned early.
        behavior.leave(execution);
    }
}
