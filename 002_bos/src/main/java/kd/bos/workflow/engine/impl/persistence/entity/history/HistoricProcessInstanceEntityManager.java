package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * 历史流程实例管理
 */
public interface HistoricProcessInstanceEntityManager extends EntityManager<HistoricProcessInstanceEntity> {

    /** 业务主键最近一次发起的流程实例 */
    HistoricProcessInstanceEntity findLatestHistoricProcessInstanceByBusinessKey(String businessKey);
}
