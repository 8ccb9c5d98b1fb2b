package kd.bos.workflow.engine.impl.persistence.entity.job;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;


public interface DeadLetterJobEntity extends AbstractJobEntity {

    Long getExecutionId();

    Long getProcessInstanceId();

    void setExceptionStackMessage(String exceptionStackMessage);
}
