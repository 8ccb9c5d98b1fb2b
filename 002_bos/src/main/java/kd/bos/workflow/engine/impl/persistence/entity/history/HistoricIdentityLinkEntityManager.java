/*
 * Declares persistence for historic participants. It covers bulk deletion by process instance or
 * by task, and lookups by parent task, by task, by task and user, and by task, user and type.
 * HistoricIdentityLinkEntityManagerImpl implements each method as one filtered query or delete.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * 历史参与人管理
 */
public interface HistoricIdentityLinkEntityManager extends EntityManager<HistoricIdentityLinkEntity> {

    void deleteHistoricIdentityLinksByProcInstance(Long processInstanceId);

    void deleteHistoricIdentityLinksByTaskId(Long taskId);

    List<HistoricIdentityLinkEntity> findHistoricIdentityLinksByParentTaskId(Long parentTaskId);

    List<HistoricIdentityLinkEntity> findHistoricIdentityLinksByTaskId(Long taskId);

    List<HistoricIdentityLinkEntity> findHistoricIdentityLinksByTaskIdUserId(Long taskId, Long userId);

    List<HistoricIdentityLinkEntity> findHistoricIdentityLinksByTaskUserGroupAndType(Long taskId, Long userId, String type);
}
