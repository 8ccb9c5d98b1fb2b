/*
 * Adds deletion of all change log records belonging to one scheme to the generic entity manager.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * 流程方案模型数据变更日志管理
 */
public interface ModelDataChangeLogEntityManager extends EntityManager<ModelDataChangeLogEntity> {

    void deleteChangeLogsBySchemeId(Long schemeId);
}
