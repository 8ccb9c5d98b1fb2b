package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;


public interface WorksTransferLogEntityManager extends EntityManager<WorksTransferLogEntity> {

    void insertWorksTransferLog(Long p0, String p1, Long p2, long p3, long p4, String p5, String p6);
}
