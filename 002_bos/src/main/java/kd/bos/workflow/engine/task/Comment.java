package kd.bos.workflow.engine.task;

/**
 * A comment recorded on a task (an approval opinion, a system message, ...).
 */
public interface Comment {

    Long getId();

    /**
     * The task this comment was recorded on.
     */
    Long getTaskId();

    Long getProcessInstanceId();
}
