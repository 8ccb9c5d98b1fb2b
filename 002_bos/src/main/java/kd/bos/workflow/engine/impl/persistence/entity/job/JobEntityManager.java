package kd.bos.workflow.engine.impl.persistence.entity.job;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * 异步作业管理
 */
public interface JobEntityManager extends EntityManager<JobEntity> {

    /** 业务主键下、处理器类型属于 handlerTypes 且未完成的作业 */
    List<JobEntity> findJobByMsgTypeAndBusKey(String[] handlerTypes, String businessKey);

    /** 待执行的作业：新建的、或出错但还有重试次数的，已到期，未被锁定 */
    List<JobEntity> findJobsToExecute(String dbKey);
}
