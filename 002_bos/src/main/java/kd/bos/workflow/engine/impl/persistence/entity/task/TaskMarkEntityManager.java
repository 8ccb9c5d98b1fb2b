package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;


public interface TaskMarkEntityManager extends EntityManager<TaskMarkEntity> {

    TaskMarkEntity getTaskMarkEntityByNumber(String p0);
}
