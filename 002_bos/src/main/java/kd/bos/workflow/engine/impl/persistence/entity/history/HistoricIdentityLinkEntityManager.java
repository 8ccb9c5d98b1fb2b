package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;


public interface HistoricIdentityLinkEntityManager extends EntityManager<HistoricIdentityLinkEntity> {

    void deleteHistoricIdentityLinksByProcInstance(Long p0);

    void deleteHistoricIdentityLinksByTaskId(Long p0);

    List<HistoricIdentityLinkEntity> findHistoricIdentityLinksByParentTaskId(Long p0);

    List<HistoricIdentityLinkEntity> findHistoricIdentityLinksByTaskId(Long p0);

    List<HistoricIdentityLinkEntity> findHistoricIdentityLinksByTaskIdUserId(Long p0, Long p1);

    void findHistoricIdentityLinksByTaskUserGroupAndType(Long p0, Long p1, String p2);
}
