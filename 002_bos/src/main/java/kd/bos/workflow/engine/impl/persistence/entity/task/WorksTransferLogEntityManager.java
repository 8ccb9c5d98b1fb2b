package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * 工作批量移交日志管理
 */
public interface WorksTransferLogEntityManager extends EntityManager<WorksTransferLogEntity> {

    /** 记一条移交：原处理人、接收人（逗号分隔）、任务、流程定义与实例（没有时为 0）、说明、类型 */
    void insertWorksTransferLog(Long originUserId, String transferUserIds, Long taskId, long processDefinitionId,
            long processInstanceId, String opinion, String type);
}
