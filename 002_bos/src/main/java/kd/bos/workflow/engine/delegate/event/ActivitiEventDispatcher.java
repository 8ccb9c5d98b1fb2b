package kd.bos.workflow.engine.delegate.event;

/**
 * Keeps the registered event listeners and hands each dispatched event to those registered for its
 * type (or for all types).
 */
public interface ActivitiEventDispatcher {

    void addEventListener(ActivitiEventListener listenerToAdd);

    /**
     * With no types this registers for all events; otherwise only for the listed types.
     */
    void addEventListener(ActivitiEventListener listenerToAdd, ActivitiEventType... types);

    void removeEventListener(ActivitiEventListener listenerToRemove);

    void dispatchEvent(ActivitiEvent event);

    void setEnabled(boolean enabled);

    boolean isEnabled();
}
