package kd.bos.workflow.engine.impl.persistence.entity.job;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;


public interface TimerJobEntity extends AbstractJobEntity {
}
