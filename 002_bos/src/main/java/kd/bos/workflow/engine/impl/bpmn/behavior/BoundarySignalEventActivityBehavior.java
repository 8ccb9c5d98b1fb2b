/*
 * Keeps the boundary event, its signal definition and the resolved signal for a boundary event
 * that waits for that signal. The trigger logic is inherited unchanged.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import kd.bos.workflow.bpmn.model.BoundaryEvent;
import kd.bos.workflow.bpmn.model.Signal;
import kd.bos.workflow.bpmn.model.SignalEventDefinition;

/**
 * Signal boundary event: waits for the signal, then behaves as its boundary event.
 */
public class BoundarySignalEventActivityBehavior extends BoundaryEventActivityBehavior {

    private static final long serialVersionUID = 1L;

    protected BoundaryEvent boundaryEvent;
    protected SignalEventDefinition signalEventDefinition;
    /**
     * The signal element itself, separate from its definition; getSignal exposes it.
     */
    protected Signal signal;

    public BoundarySignalEventActivityBehavior(BoundaryEvent boundaryEvent,
        SignalEventDefinition signalEventDefinition, Signal signal, boolean interrupting) {
        super(interrupting);
        this.boundaryEvent = boundaryEvent;
        this.signalEventDefinition = signalEventDefinition;
        this.signal = signal;
    }

    public Signal getSignal() {
        return signal;
    }
}
