package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;


public interface TaskCenterNavigationEntityManager extends EntityManager<TaskCenterNavigationEntity> {

    List<TaskCenterNavigationEntity> getNavigationByUserid(long p0);
}
