/*
 * Declares operations on stored task handling records: bulk delete by log ids and two lookups by
 * task, one by exact type.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * 任务处理记录（转交、协办等）管理
 */
public interface TaskHandleLogEntityManager extends EntityManager<TaskHandleLogEntity> {

    void deleteEntitiesByTaskHandleLogIds(List<Long> ids);

    List<TaskHandleLogEntity> findEntitiesByTaskIdAndType(Long taskId, String type);

    List<TaskHandleLogEntity> getTaskHandleLogs(Long taskId, Long userId, String[] types);
}
