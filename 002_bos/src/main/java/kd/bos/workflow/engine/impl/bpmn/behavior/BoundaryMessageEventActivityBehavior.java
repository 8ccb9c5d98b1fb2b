package kd.bos.workflow.engine.impl.bpmn.behavior;

import kd.bos.workflow.bpmn.model.BoundaryEvent;
import kd.bos.workflow.bpmn.model.MessageEventDefinition;

/**
 * Message boundary event: waits for the message, then behaves as its boundary event.
 */
public class BoundaryMessageEventActivityBehavior extends BoundaryEventActivityBehavior {

    private static final long serialVersionUID = 1L;

    /**
     * Kept for this event; only the message definition has a getter here.
     */
    protected BoundaryEvent boundaryEvent;
    protected MessageEventDefinition messageEventDefinition;

    public BoundaryMessageEventActivityBehavior(BoundaryEvent boundaryEvent,
        MessageEventDefinition messageEventDefinition, boolean interrupting) {
        super(interrupting);
        this.boundaryEvent = boundaryEvent;
        this.messageEventDefinition = messageEventDefinition;
    }

    /**
     * Exposes the message definition so callers can read which message this event waits for.
     */
    public MessageEventDefinition getMessageEventDefinition() {
        return messageEventDefinition;
    }
}
