/*
 * Manager contract for model-modify log entities; declares nothing beyond EntityManager.
 */
package kd.bos.workflow.engine.impl.persistence.entity.operationlog;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface ModelModifyLogEntityManager extends EntityManager<ModelModifyLogEntity> {
}
