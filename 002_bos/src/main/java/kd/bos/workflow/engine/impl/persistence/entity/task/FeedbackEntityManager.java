/*
 * Declares lookup, insert and delete for feedback entities. Unlike the comment manager, the
 * process instance id here is a String. Deletion takes a bare Long id, and insert takes a
 * fireCreateEvent flag alongside the entity.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;
import java.util.ArrayList;
import java.util.List;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public interface FeedbackEntityManager extends EntityManager<FeedbackEntity> {
    List<FeedbackEntity> findFeedbacksByProcessInstanceId(String processInstanceId);
    void insert(FeedbackEntity entity, boolean fireCreateEvent);
    void delete(Long id);
}
