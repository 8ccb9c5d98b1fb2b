package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;


public interface HistoricActivityInstanceEntityManager extends EntityManager<HistoricActivityInstanceEntity> {

    Long findActivityIdByTask(Long p0);

    List<HistoricActivityInstanceEntity> findByActivityId(Long p0, String p1);

    String findByActivityIdByProcInstIdAndActivityIdAndBusinessKey(Long p0, String p1, String p2);

    String findByProInstIdAndJoinFlag(Long p0, String p1, Long p2);

    List<HistoricActivityInstanceEntity> findByProcessInstanceId(Long p0);

    void findByTargetId(Long p0, Long p1);
}
