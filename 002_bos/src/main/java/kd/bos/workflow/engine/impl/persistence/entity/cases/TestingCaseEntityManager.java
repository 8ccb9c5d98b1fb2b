/*
 * Entity manager contract for testing cases, adding nothing to the generic EntityManager
 * operations for TestingCaseEntity.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cases;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public interface TestingCaseEntityManager extends EntityManager<TestingCaseEntity> {
}
