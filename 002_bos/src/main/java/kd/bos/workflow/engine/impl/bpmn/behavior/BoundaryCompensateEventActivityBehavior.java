package kd.bos.workflow.engine.impl.bpmn.behavior;

import kd.bos.workflow.bpmn.model.BoundaryEvent;
import kd.bos.workflow.bpmn.model.CompensateEventDefinition;

/**
 * Compensate boundary event: it waits; compensation thrown later for the activity runs the
 * activity's compensation handler.
 */
public class BoundaryCompensateEventActivityBehavior extends BoundaryEventActivityBehavior {

    private static final long serialVersionUID = 1L;

    protected BoundaryEvent boundaryEvent;
    protected CompensateEventDefinition compensateEventDefinition;

    public BoundaryCompensateEventActivityBehavior(BoundaryEvent boundaryEvent,
        CompensateEventDefinition compensateEventDefinition, boolean interrupting) {
        // Only the interrupting flag matters to the inherited trigger. Execute just waits.
        super(interrupting);
        this.boundaryEvent = boundaryEvent;
        this.compensateEventDefinition = compensateEventDefinition;
    }
}
