package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;


public interface ModelDataChangeLogEntityManager extends EntityManager<ModelDataChangeLogEntity> {

    void deleteChangeLogsBySchemeId(Long p0);
}
