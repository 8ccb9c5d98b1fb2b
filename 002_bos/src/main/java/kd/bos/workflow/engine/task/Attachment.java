package kd.bos.workflow.engine.task;

/**
 * Attachment
 */
public interface Attachment {
}
