/*
 * Manages historic participant records in wf_hiparticipant. Each interface method becomes one
 * filtered query or delete through helpers inherited from AbstractEntityManager. A delete removes
 * every row that matches its filter, and that may be no rows. Only
 * findHistoricIdentityLinksByTaskId passes select fields and a createDate order. The other finders
 * call the filter-only overload, so their field set and row order are whatever that overload
 * supplies.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class HistoricIdentityLinkEntityManagerImpl extends AbstractEntityManager<HistoricIdentityLinkEntity>
        implements HistoricIdentityLinkEntityManager {

    private static final String TASK_ID = "taskId";

    public HistoricIdentityLinkEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public String getEntityName() {
        return "wf_hiparticipant";
    }

    @Override
    public Class<? extends HistoricIdentityLinkEntity> getManagedEntityClass() {
        return HistoricIdentityLinkEntityImpl.class;
    }

    @Override
    public void deleteHistoricIdentityLinksByProcInstance(Long processInstanceId) {
        deleteByFilters(new QFilter[] { new QFilter("processInstanceId", "=", processInstanceId) });
    }

    @Override
    public void deleteHistoricIdentityLinksByTaskId(Long taskId) {
        deleteByFilters(new QFilter[] { new QFilter(TASK_ID, "=", taskId) });
    }

    @Override
    public List<HistoricIdentityLinkEntity> findHistoricIdentityLinksByParentTaskId(Long parentTaskId) {
        // Filters on the lowercase key parenttaskid, the same key that getParenttaskid reads in
        // the entity class.
        return findByQueryFilters(new QFilter[] { new QFilter("parenttaskid", "=", parentTaskId) });
    }

    @Override
    public List<HistoricIdentityLinkEntity> findHistoricIdentityLinksByTaskId(Long taskId) {
        return findByQueryFilters(new QFilter[] { new QFilter(TASK_ID, "=", taskId) }, getSelectFields(), "createDate");
    }

    @Override
    public List<HistoricIdentityLinkEntity> findHistoricIdentityLinksByTaskIdUserId(Long taskId, Long userId) {
        return findByQueryFilters(new QFilter[] { new QFilter(TASK_ID, "=", taskId), new QFilter("userId", "=", userId) });
    }

    @Override
    public List<HistoricIdentityLinkEntity> findHistoricIdentityLinksByTaskUserGroupAndType(Long taskId, Long userId, String type) {
        // Filters on task, user and type only. The method applies no group condition.
        return findByQueryFilters(new QFilter[] { new QFilter(TASK_ID, "=", taskId), new QFilter("userId", "=", userId),
                new QFilter("type", "=", type) });
    }
}
