package kd.bos.workflow.engine.delegate.event.impl;

import kd.bos.workflow.engine.delegate.event.ActivitiEventType;

/**
 * A node was cancelled (its task deleted, its scope destroyed); the cause tells why.
 */
public class ActivitiActivityCancelledEventImpl extends ActivitiActivityEventImpl {

    /**
     * Untyped cause set by the builder; listeners must check its type before using it.
     */
    protected Object cause;

    public ActivitiActivityCancelledEventImpl() {
        super(ActivitiEventType.ACTIVITY_CANCELLED);
    }

    public Object getCause() {
        return cause;
    }

    public void setCause(Object cause) {
        this.cause = cause;
    }
}
