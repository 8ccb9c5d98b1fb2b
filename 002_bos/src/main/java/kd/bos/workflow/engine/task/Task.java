package kd.bos.workflow.engine.task;

/**
 * A running task.
 */
public interface Task extends TaskInfo {
}
