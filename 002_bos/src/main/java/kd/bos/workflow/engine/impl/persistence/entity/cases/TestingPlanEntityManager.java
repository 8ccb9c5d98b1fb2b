/*
 * Entity manager contract for testing plans, with no members beyond EntityManager.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cases;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface TestingPlanEntityManager extends EntityManager<TestingPlanEntity> {
}
