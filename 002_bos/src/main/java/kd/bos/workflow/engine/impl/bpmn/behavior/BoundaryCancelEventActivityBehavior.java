/*
 * Keeps the cancel event definition for a boundary event whose trigger always takes the
 * interrupting path of BoundaryEventActivityBehavior.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import kd.bos.workflow.bpmn.model.CancelEventDefinition;

/**
 * Cancel boundary event (of a transaction sub-process): always interrupting.
 */
public class BoundaryCancelEventActivityBehavior extends BoundaryEventActivityBehavior {

    private static final long serialVersionUID = 1L;

    protected CancelEventDefinition cancelEventDefinition;

    public BoundaryCancelEventActivityBehavior(CancelEventDefinition cancelEventDefinition) {
        // Passing true makes trigger end the attached activity and its tasks.
        super(true);
        this.cancelEventDefinition = cancelEventDefinition;
    }
}
