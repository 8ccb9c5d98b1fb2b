package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.dataentity.entity.ILocaleString;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;


public interface DynamicResourceEntity extends Entity {

    Long getActivityId();

    Long getActivityInstanceId();

    String getContent();

    ILocaleString getName();

    Long getProcessDefineId();

    Long getProcessInstanceId();

    String getType();
}
