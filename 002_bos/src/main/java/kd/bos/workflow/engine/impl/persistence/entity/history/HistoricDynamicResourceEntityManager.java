package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;
import java.util.List;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.HistoricDynResourceByProcessInstanceIdEntityMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntity;


public interface HistoricDynamicResourceEntityManager extends EntityManager<HistoricDynamicResourceEntity> {
    List<HistoricDynamicResourceEntity> findByProcessInstanceId(Long processInstanceId);
    HistoricDynamicResourceEntity findByActivityInstId(Long processInstanceId, Long activityInstId);
}
