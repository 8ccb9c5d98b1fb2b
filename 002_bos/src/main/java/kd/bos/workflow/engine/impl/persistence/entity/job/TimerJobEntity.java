package kd.bos.workflow.engine.impl.persistence.entity.job;

/**
 * 定时作业
 */
public interface TimerJobEntity extends AbstractJobEntity {
}
