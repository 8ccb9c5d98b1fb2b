package kd.bos.workflow.engine.impl.persistence.entity.job;

/**
 * 挂起的作业
 */
public interface SuspendedJobEntity extends AbstractJobEntity {
}
