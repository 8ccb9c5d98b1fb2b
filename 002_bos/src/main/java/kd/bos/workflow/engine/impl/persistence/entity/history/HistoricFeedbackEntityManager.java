/*
 * Declares the manager type for feedback history, with no operations beyond those of
 * EntityManager.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public interface HistoricFeedbackEntityManager extends EntityManager<HistoricFeedbackEntity> {
}
