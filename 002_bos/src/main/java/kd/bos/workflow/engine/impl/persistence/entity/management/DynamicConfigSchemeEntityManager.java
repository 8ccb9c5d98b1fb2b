package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;


public interface DynamicConfigSchemeEntityManager extends EntityManager<DynamicConfigSchemeEntity> {

    void findSchemesByIds(String p0, List<Long> p1);

    DynamicConfigSchemeEntity getDefaultSchemeByProcDefId(Long p0);

    Long getParentSchemeResourceId(Long p0);

    Long getSchemesByProcDefId(Long p0, String p1, boolean p2);
}
