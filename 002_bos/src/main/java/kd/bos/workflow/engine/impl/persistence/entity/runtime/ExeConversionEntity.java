package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;


public interface ExeConversionEntity extends Entity {

    String getActivityId();

    String getSrcBusinesskey();

    String getSrcEntityNumber();

    Long getSrcExecutionId();

    String getTagBusinesskey();

    String getTagEntityNumber();
}
