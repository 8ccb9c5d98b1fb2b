/*
 * Job kept after its retries ran out, with the stack trace of its last failure stored.
 */
package kd.bos.workflow.engine.impl.persistence.entity.job;

/**
 * 死信作业：重试用尽后留存的作业，带异常堆栈。
 */
public interface DeadLetterJobEntity extends AbstractJobEntity {

    String getExceptionStackMessage();

    void setExceptionStackMessage(String exceptionStackMessage);
}
