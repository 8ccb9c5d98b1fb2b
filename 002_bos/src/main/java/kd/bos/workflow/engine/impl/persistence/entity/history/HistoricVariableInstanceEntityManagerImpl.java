/*
 * Implements the historic variable manager over the wf_hivarinst entity, using QFilter arrays with
 * the inherited findByQueryFilters and deleteByFilters. Each lookup filters on a task id or a
 * process instance id, optionally narrowed by variable name. The map-returning forms key rows by
 * variable name and store either getValue() or the entity.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class HistoricVariableInstanceEntityManagerImpl extends AbstractEntityManager<HistoricVariableInstanceEntity>
        implements HistoricVariableInstanceEntityManager {

    /**
     * These are the same property keys that HistoricVariableInstanceEntityImpl reads and writes,
     * shared by the task and name filters below.
     */
    private static final String TASK_ID = "taskId";
    private static final String NAME = "name";

    public HistoricVariableInstanceEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public String getEntityName() {
        return "wf_hivarinst";
    }

    @Override
    public Class<? extends HistoricVariableInstanceEntity> getManagedEntityClass() {
        return HistoricVariableInstanceEntityImpl.class;
    }

    @Override
    public void deleteHistoricVariableInstanceByProcessInstanceId(Long processInstanceId) {
        deleteByFilters(new QFilter[] { new QFilter("processInstanceId", "=", processInstanceId) });
    }

    @Override
    public void deleteHistoricVariableInstancesByTaskId(Long taskId) {
        deleteByFilters(new QFilter[] { new QFilter(TASK_ID, "=", taskId) });
    }

    @Override
    public Map<String, Object> findHistoricVariableInstancesByExecutionId(Long processInstanceId, String[] names) {
        // Filters on processInstanceId plus an in-filter over names. Rows that share a name
        // overwrite one another in the map, and the last one iterated wins.
        Map<String, Object> result = new HashMap<>();
        for (HistoricVariableInstanceEntity v : findByQueryFilters(new QFilter[] {
                new QFilter("processInstanceId", "=", processInstanceId), new QFilter(NAME, "in", names) })) {
            result.put(v.getName(), v.getValue());
        }
        return result;
    }

    @Override
    public HistoricVariableInstanceEntity findHistoricVariableInstancesByTaskIdAndVarName(Long taskId, String name) {
        List<HistoricVariableInstanceEntity> list = findByQueryFilters(new QFilter[] { new QFilter(TASK_ID, "=", taskId),
                new QFilter(NAME, "=", name) });
        // Takes the first matching row and returns null when none match; if several rows share the
        // task and name, which comes first depends on the query's order.
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public Map<String, HistoricVariableInstanceEntity> findHistoricVariableInstancesByTaskIdAndVarNames(Long taskId, String[] names) {
        Map<String, HistoricVariableInstanceEntity> result = new HashMap<>();
        for (HistoricVariableInstanceEntity v : findByQueryFilters(new QFilter[] { new QFilter(TASK_ID, "=", taskId),
                new QFilter(NAME, "in", names) })) {
            result.put(v.getName(), v);
        }
        return result;
    }

    @Override
    public Map<String, Object> findVariablesByTaskId(Long taskId) {
        Map<String, Object> result = new HashMap<>();
        // Returns an empty map, not null, when the task has no variables; duplicate names keep the
        // last row iterated.
        for (HistoricVariableInstanceEntity v : findByQueryFilters(new QFilter[] { new QFilter(TASK_ID, "=", taskId) })) {
            result.put(v.getName(), v.getValue());
        }
        return result;
    }
}
