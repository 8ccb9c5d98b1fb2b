package kd.bos.workflow.engine.delegate.event.impl;

import kd.bos.workflow.engine.delegate.event.ActivitiEventType;

/**
 * A process instance ended by cancellation; the cause tells why.
 */
public class ActivitiProcessCancelledEventImpl extends ActivitiEventImpl {

    /**
     * Untyped cause from the builder; on this event the execution id equals the process instance
     * id.
     */
    protected Object cause;

    public ActivitiProcessCancelledEventImpl() {
        super(ActivitiEventType.PROCESS_CANCELLED);
    }

    public Object getCause() {
        return cause;
    }

    public void setCause(Object cause) {
        this.cause = cause;
    }
}
