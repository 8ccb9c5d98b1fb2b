/*
 * Adds one query to the generic entity manager: the navigation nodes that belong to a given user.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * 任务中心导航节点管理
 */
public interface TaskCenterNavigationEntityManager extends EntityManager<TaskCenterNavigationEntity> {

    List<TaskCenterNavigationEntity> getNavigationByUserid(Long userId);
}
