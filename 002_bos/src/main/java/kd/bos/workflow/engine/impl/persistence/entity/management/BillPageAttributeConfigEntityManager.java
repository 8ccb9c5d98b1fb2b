package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;


public interface BillPageAttributeConfigEntityManager extends EntityManager<BillPageAttributeConfigEntity> {

    String findEntitysByProcdefidAndTaskdefid(Long p0, String p1, String p2, boolean p3);
}
