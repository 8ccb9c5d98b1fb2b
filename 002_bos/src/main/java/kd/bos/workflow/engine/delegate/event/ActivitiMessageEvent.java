package kd.bos.workflow.engine.delegate.event;

/**
 * Activity event that carries a message name and its data.
 */
public interface ActivitiMessageEvent extends ActivitiActivityEvent {

    String getMessageName();

    /**
     * Untyped payload; the setter accepts null, so this may be null.
     */
    Object getMessageData();
}
