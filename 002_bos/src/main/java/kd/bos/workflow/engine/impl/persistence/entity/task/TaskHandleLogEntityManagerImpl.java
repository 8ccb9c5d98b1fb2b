/*
 * Reads and deletes task handle logs in wf_taskhandlelog through the generic manager's
 * filter-based calls, building a QFilter array on each call. Both lookups pass createDate as the
 * ordering field.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class TaskHandleLogEntityManagerImpl extends AbstractEntityManager<TaskHandleLogEntity> implements TaskHandleLogEntityManager {

    public TaskHandleLogEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public String getEntityName() {
        return "wf_taskhandlelog";
    }

    @Override
    public Class<? extends TaskHandleLogEntity> getManagedEntityClass() {
        return TaskHandleLogEntityImpl.class;
    }

    @Override
    public void deleteEntitiesByTaskHandleLogIds(List<Long> ids) {
        // A null or empty list does nothing, so no delete with an empty in filter is issued.
        if (ids != null && !ids.isEmpty()) {
            deleteByFilters(new QFilter[] { new QFilter("id", "in", ids) });
        }
    }

    @Override
    public List<TaskHandleLogEntity> findEntitiesByTaskIdAndType(Long taskId, String type) {
        // Both filters are always applied; unlike getTaskHandleLogs, neither condition is optional
        // here.
        return findByQueryFilters(new QFilter[] { new QFilter("taskId", "=", taskId), new QFilter("type", "=", type) },
                getSelectFields(), "createDate");
    }

    /** 任务的处理记录；userId 不为空时只取该处理人的，types 为空时不限类型 */
    @Override
    public List<TaskHandleLogEntity> getTaskHandleLogs(Long taskId, Long userId, String[] types) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("taskId", "=", taskId));
        // A filter is added only for each argument that is given; for example, a null userId and
        // empty types leave only the taskId filter, so all of the task's logs come back.
        if (userId != null) {
            filters.add(new QFilter("ownerId", "=", userId));
        }
        if (types != null && types.length > 0) {
            filters.add(new QFilter("type", "in", types));
        }
        return findByQueryFilters(filters.toArray(new QFilter[0]), getSelectFields(), "createDate");
    }
}
