package kd.bos.workflow.engine.impl.persistence.entity.job;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;


public interface SuspendedJobEntity extends AbstractJobEntity {

    String getJobHandlerType();
}
