package kd.bos.workflow.engine.delegate.event;

/**
 * Event about a node (activity) of a process instance.
 */
public interface ActivitiActivityEvent extends ActivitiEvent {

    /**
     * Id of the node the event is about; getActivityName gives its display name.
     */
    String getActivityId();

    String getActivityName();

    String getActivityType();
}
