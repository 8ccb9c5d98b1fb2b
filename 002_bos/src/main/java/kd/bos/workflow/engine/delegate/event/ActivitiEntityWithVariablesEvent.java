package kd.bos.workflow.engine.delegate.event;

import java.util.Map;

/**
 * Entity event that also carries the variables passed with the action (for example on task
 * completion), and whether they were set locally.
 */
public interface ActivitiEntityWithVariablesEvent extends ActivitiEntityEvent {

    /**
     * The implementation returns the caller's map as given, not a copy, and it may be null.
     */
    @SuppressWarnings("rawtypes")
    Map getVariables();

    boolean isLocalScope();
}
