package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * 运行时动态资源（如自由流）管理
 */
public interface DynamicResourceEntityManager extends EntityManager<DynamicResourceEntity> {

    /** 流程实例在节点 activityId 上是否已加了类型为 type 的动态资源 */
    boolean hasAddFreeFlow(Long processInstanceId, String activityId, String type);
}
