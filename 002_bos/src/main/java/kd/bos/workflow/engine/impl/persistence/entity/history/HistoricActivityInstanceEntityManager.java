/*
 * Declares lookups over recorded activity instances: by task; by activity within a process
 * instance, optionally narrowed by business key; by join flag; by process instance; by flow
 * target; and the latest instance for an execution.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.workflow.api.AgentExecution;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * 历史节点实例管理
 */
public interface HistoricActivityInstanceEntityManager extends EntityManager<HistoricActivityInstanceEntity> {

    /** 任务所在节点实例的id */
    Long findActivityIdByTask(Long taskId);

    /** 流程实例中某节点的全部节点实例，按创建时间 */
    List<HistoricActivityInstanceEntity> findByActivityId(Long processInstanceId, String activityId);

    /**
     * The same activity lookup as findByActivityId, narrowed further by a business key.
     */
    List<HistoricActivityInstanceEntity> findByActivityIdByProcInstIdAndActivityIdAndBusinessKey(Long processInstanceId,
            String activityId, String businessKey);

    /** 同一汇聚标记下、本执行之外的节点实例 */
    List<HistoricActivityInstanceEntity> findByProInstIdAndJoinFlag(Long processInstanceId, String joinFlag, Long executionId);

    /**
     * Returns every activity instance recorded for one process instance.
     */
    List<HistoricActivityInstanceEntity> findByProcessInstanceId(Long processInstanceId);

    /** 流向目标为 targetId 的节点实例（即它的来源节点） */
    List<HistoricActivityInstanceEntity> findByTargetId(Long processInstanceId, Long targetId);

    /** 执行当前节点最近的节点实例 */
    HistoricActivityInstanceEntity findLatestActivityByExecution(AgentExecution execution);
}
