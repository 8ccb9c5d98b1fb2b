/*
 * Declares persistence for dynamic resource history. It builds a history record from a runtime
 * DynamicResourceEntity, lists the records of a process instance, and looks up a single record by
 * process instance id together with activity instance id. The last lookup returns one entity
 * rather than a list.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntity;

/**
 * 历史动态资源管理
 */
public interface HistoricDynamicResourceEntityManager extends EntityManager<HistoricDynamicResourceEntity> {

    /** 由运行时动态资源生成历史记录（同id） */
    HistoricDynamicResourceEntity create(DynamicResourceEntity dynamicResource);

    List<HistoricDynamicResourceEntity> findByProcessInstanceId(Long processInstanceId);

    HistoricDynamicResourceEntity findByActivityInstId(Long processInstanceId, Long activityInstId);
}
