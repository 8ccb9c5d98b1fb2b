package kd.bos.workflow.engine.task;

/**
 * A running task: a task info that also knows the execution it waits in.
 */
public interface Task extends TaskInfo {

    /**
     * Not part of TaskInfo, which running and historic tasks share.
     */
    Long getExecutionId();
}
