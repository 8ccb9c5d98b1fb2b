package kd.bos.workflow.engine.delegate.event;

/**
 * Receives the events dispatched by the engine.
 */
public interface ActivitiEventListener {

    /**
     * Called synchronously by the dispatcher; a failure here may stop later listeners from
     * receiving the event.
     */
    void onEvent(ActivitiEvent event);

    /**
     * @return true when an exception in onEvent must fail the operation that dispatched the event;
     *         false when it is logged and ignored.
     */
    boolean isFailOnException();
}
