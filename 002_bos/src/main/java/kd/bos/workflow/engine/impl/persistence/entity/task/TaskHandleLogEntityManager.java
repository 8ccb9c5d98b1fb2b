package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;


public interface TaskHandleLogEntityManager extends EntityManager<TaskHandleLogEntity> {

    void deleteEntitiesByTaskHandleLogIds(List<Long> p0);

    void findEntitiesByTaskIdAndType(Long p0, String p1);

    List<TaskHandleLogEntity> getTaskHandleLogs(Long p0, Object p1, String[] strings2);
}
