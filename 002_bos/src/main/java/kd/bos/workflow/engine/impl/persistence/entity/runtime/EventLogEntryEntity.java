package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;


public interface EventLogEntryEntity extends Entity {

    String getBillNo();

    String getElementId();

    Long getJobId();

    String getJobType();

    void setElementId(String elementId);

    void setJobId(Long jobId);

    void setJobType(String jobType);

    void setType(String type);
}
