/*
 * Declares the entity manager type for ExpressionExtEntity, adding no operations of its own to
 * EntityManager.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface ExpressionExtEntityManager extends EntityManager<ExpressionExtEntity> {
}
