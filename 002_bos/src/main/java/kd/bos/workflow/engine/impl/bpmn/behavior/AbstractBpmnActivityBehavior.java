package kd.bos.workflow.engine.impl.bpmn.behavior;

import kd.bos.workflow.engine.delegate.DelegateExecution;

/**
 * Node behaviour that may run as several instances: when the node has a multi-instance behaviour,
 * an instance that leaves is handed to it, which decides when the node as a whole is left.
 */
public abstract class AbstractBpmnActivityBehavior extends FlowNodeActivityBehavior {

    private static final long serialVersionUID = 1L;

    /**
     * Null means the node runs as a single instance.
     */
    protected ParallelMultiInstanceBehavior multiInstanceActivityBehavior;

    @Override
    public void leave(DelegateExecution execution) {
        // Only an instance whose parent is the multi-instance root is handed over. The root
        // itself, or a node without multi-instance, leaves normally.
        if (hasMultiInstanceCharacteristics() && execution.getParent() != null
            && execution.getParent().isMultiInstanceRoot()) {
            multiInstanceActivityBehavior.leave(execution);
        } else {
            super.leave(execution);
        }
    }

    protected boolean hasMultiInstanceCharacteristics() {
        return multiInstanceActivityBehavior != null;
    }

    public ParallelMultiInstanceBehavior getMultiInstanceActivityBehavior() {
        return multiInstanceActivityBehavior;
    }

    public void setMultiInstanceActivityBehavior(ParallelMultiInstanceBehavior multiInstanceActivityBehavior) {
        this.multiInstanceActivityBehavior = multiInstanceActivityBehavior;
    }
}
