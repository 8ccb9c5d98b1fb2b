package kd.bos.workflow.engine.delegate;

import java.io.Serializable;

import kd.bos.workflow.api.AgentTask;

/**
 * Listener called on a user task's life-cycle events (see ListenerConstants for the event names).
 */
public interface TaskListener extends Serializable {

    /**
     * Receives the task whose life-cycle event fired.
     */
    void notify(AgentTask task);
}
