package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;


public interface DynamicResourceEntityManager extends EntityManager<DynamicResourceEntity> {

    boolean hasAddFreeFlow(Long p0, String p1, String p2);
}
