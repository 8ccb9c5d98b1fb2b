package kd.bos.workflow.engine.impl.persistence.entity.job;

import kd.bos.algo.Row;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * 失败作业管理
 */
public interface FailedJobEntityManager extends EntityManager<FailedJobEntity> {

    /** 由死信作业的一行（含其多语言名称列）建立失败作业 */
    void createFailedJobByDeadLetterJob(Row row);

    /** 由定时作业的一行建立失败作业 */
    void createFailedJobByTimerJob(Row row);
}
