package kd.bos.workflow.engine.impl.persistence.entity.job;

import kd.bos.dataentity.entity.ILocaleString;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;


public interface FailedJobEntity extends AbstractJobEntity {

    ILocaleString getElementName();

    String getJobHandlerConfiguration();

    String getKeyversion();
}
