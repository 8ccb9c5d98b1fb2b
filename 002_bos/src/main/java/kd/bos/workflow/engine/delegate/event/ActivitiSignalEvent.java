package kd.bos.workflow.engine.delegate.event;

/**
 * Activity event that carries a received signal and its data.
 */
public interface ActivitiSignalEvent extends ActivitiActivityEvent {

    String getSignalName();

    /**
     * Untyped payload; the setter accepts null, so this may be null.
     */
    Object getSignalData();
}
