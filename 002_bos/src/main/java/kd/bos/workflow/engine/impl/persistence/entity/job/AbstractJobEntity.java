package kd.bos.workflow.engine.impl.persistence.entity.job;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;


public interface AbstractJobEntity extends Entity {

    void setExceptionMessage(String exceptionMessage);

    void setRetries(int retries);
}
