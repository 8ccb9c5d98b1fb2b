package kd.bos.workflow.engine.impl.persistence.entity.job;

/**
 * 待执行的异步作业
 */
public interface JobEntity extends AbstractJobEntity {
}
