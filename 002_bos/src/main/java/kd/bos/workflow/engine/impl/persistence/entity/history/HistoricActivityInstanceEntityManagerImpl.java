/*
 * Reads history records of activity instances from the wf_hiactinst entity through the query
 * helper inherited from AbstractEntityManager. Each finder builds an array of QFilter conditions
 * and passes it to findByQueryFilters, together with the fields to select and a createDate
 * ordering. Finders that return one record sort by createDate descending, take the first row, and
 * return null when nothing matches. The list finders keep ascending createDate order, except
 * findByTargetId, which sorts newest first.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.api.AgentExecution;
import java.util.ArrayList;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class HistoricActivityInstanceEntityManagerImpl extends AbstractEntityManager<HistoricActivityInstanceEntity>
        implements HistoricActivityInstanceEntityManager {

    /**
     * These are the field keys used in the filters. ORDER is also used with " desc" appended to
     * get newest-first results.
     */
    private static final String PROC_INST_ID = "processInstanceId";
    private static final String ORDER = "createDate";

    public HistoricActivityInstanceEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public String getEntityName() {
        return "wf_hiactinst";
    }

    @Override
    public Class<? extends HistoricActivityInstanceEntity> getManagedEntityClass() {
        return HistoricActivityInstanceEntityImpl.class;
    }

    /**
     * Only the id column is selected, because only the id is returned. With descending createDate,
     * the newest activity instance of the task wins when there are several. An empty result gives
     * null.
     */
    @Override
    public Long findActivityIdByTask(Long taskId) {
        List<HistoricActivityInstanceEntity> list = findByQueryFilters(new QFilter[] { new QFilter("taskId", "=", taskId) },
                "id", ORDER + " desc");
        return list.isEmpty() ? null : list.get(0).getId();
    }

    @Override
    public List<HistoricActivityInstanceEntity> findByActivityId(Long processInstanceId, String activityId) {
        return findByQueryFilters(new QFilter[] { new QFilter(PROC_INST_ID, "=", processInstanceId),
                new QFilter("activityId", "=", activityId) }, getSelectFields(), ORDER);
    }

    @Override
    public List<HistoricActivityInstanceEntity> findByActivityIdByProcInstIdAndActivityIdAndBusinessKey(Long processInstanceId,
            String activityId, String businessKey) {
        return findByQueryFilters(new QFilter[] { new QFilter(PROC_INST_ID, "=", processInstanceId),
                new QFilter("activityId", "=", activityId), new QFilter("businessKey", "=", businessKey) },
                getSelectFields(), ORDER);
    }

    /**
     * Matches the process instance's activity instances that carry the given join flag. The !=
     * condition on executionId leaves out the instances of the given execution itself.
     */
    @Override
    public List<HistoricActivityInstanceEntity> findByProInstIdAndJoinFlag(Long processInstanceId, String joinFlag, Long executionId) {
        return findByQueryFilters(new QFilter[] { new QFilter(PROC_INST_ID, "=", processInstanceId),
                new QFilter("joinFlag", "=", joinFlag), new QFilter("executionId", "!=", executionId) },
                getSelectFields(), ORDER);
    }

    @Override
    public List<HistoricActivityInstanceEntity> findByProcessInstanceId(Long processInstanceId) {
        return findByQueryFilters(new QFilter[] { new QFilter(PROC_INST_ID, "=", processInstanceId) }, getSelectFields(), ORDER);
    }

    /**
     * Unlike the other list finders, this one orders by createDate descending, so the most recent
     * instance pointing at the target element comes first.
     */
    @Override
    public List<HistoricActivityInstanceEntity> findByTargetId(Long processInstanceId, Long targetId) {
        return findByQueryFilters(new QFilter[] { new QFilter(PROC_INST_ID, "=", processInstanceId),
                new QFilter("targetElementId", "=", targetId) }, getSelectFields(), ORDER + " desc");
    }

    /** 执行所在流程实例中、当前节点最近的一个节点实例 */
    @Override
    public HistoricActivityInstanceEntity findLatestActivityByExecution(AgentExecution execution) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter(PROC_INST_ID, "=", execution.getProcessInstanceId()));
        // If the current element is not a FlowElement (for instance null), no activityId condition
        // is added. The result is then the latest activity instance in the whole process instance,
        // not the latest one of a specific node.
        Object element = execution.getCurrentFlowElement();
        if (element instanceof FlowElement) {
            filters.add(new QFilter("activityId", "=", ((FlowElement) element).getId()));
        }
        // The filter list holds one or two conditions here. toArray with a zero-length array
        // returns a QFilter[] of exactly that size.
        List<HistoricActivityInstanceEntity> list = findByQueryFilters(filters.toArray(new QFilter[0]), getSelectFields(), ORDER + " desc");
        // Because of the descending order, index 0 is the newest match. null means the process
        // instance has no matching activity instance yet.
        return list.isEmpty() ? null : list.get(0);
    }
}
