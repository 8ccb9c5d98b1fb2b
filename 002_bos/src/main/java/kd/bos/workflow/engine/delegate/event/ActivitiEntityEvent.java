package kd.bos.workflow.engine.delegate.event;

/**
 * Event about an entity (task, comment, job...): created, initialized, deleted and the like.
 */
public interface ActivitiEntityEvent extends ActivitiEvent {

    /**
     * ActivitiEntityEventImpl rejects a null entity, so this is never null there.
     */
    Object getEntity();
}
