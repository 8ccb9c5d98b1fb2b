package kd.bos.workflow.engine.task;

/**
 * Comment
 */
public interface Comment {
}
