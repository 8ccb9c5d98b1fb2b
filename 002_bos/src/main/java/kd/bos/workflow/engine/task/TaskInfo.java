package kd.bos.workflow.engine.task;

/**
 * TaskInfo
 */
public interface TaskInfo {
}
