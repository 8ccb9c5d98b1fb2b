package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;


public interface TaskHandleLogEntityManager extends EntityManager<TaskHandleLogEntity> {

    void deleteEntitiesByTaskHandleLogIds(List<Long> p0);

    void findEntitiesByTaskIdAndType(Long p0, String p1);
}
