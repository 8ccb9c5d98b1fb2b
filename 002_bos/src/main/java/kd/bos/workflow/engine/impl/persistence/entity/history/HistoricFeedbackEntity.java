/*
 * Marks feedback history records as entities. It declares no members of its own.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

public interface HistoricFeedbackEntity extends Entity {
}
