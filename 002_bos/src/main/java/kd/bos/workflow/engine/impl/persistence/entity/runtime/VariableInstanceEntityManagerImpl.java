/*
 * Query and delete helpers for rows of wf_variableinstance, built from QFilter conditions. A
 * taskId of 0 marks variables owned by an execution rather than a task, so the execution lookups
 * add taskId = 0 and leave out task-local variables. The map-returning methods decode values
 * through getValue, except the applier lookup, which returns raw stored text.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.variable.ValueFields;
import kd.bos.workflow.engine.impl.variable.VariableType;

public class VariableInstanceEntityManagerImpl extends AbstractEntityManager<VariableInstanceEntity>
        implements VariableInstanceEntityManager {

    private static final String TASK_ID = "taskId";
    private static final String EXECUTION_ID = "executionId";
    private static final String PROC_INST_ID = "processInstanceId";
    private static final String NAME = "name";

    public VariableInstanceEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public String getEntityName() {
        return "wf_variableinstance";
    }

    @Override
    public Class<? extends VariableInstanceEntity> getManagedEntityClass() {
        return VariableInstanceEntityImpl.class;
    }

    /** 新建变量；值按其类型存放，variableType 可为空 */
    @Override
    public VariableInstanceEntity create(String variableName, VariableType variableType, Object value) {
        // variableType is not read; setValue alone picks the stored type from the value's runtime
        // class.
        VariableInstanceEntity v = create();
        v.setName(variableName);
        v.setValue(value);
        return v;
    }

    @Override
    public List<VariableInstanceEntity> findVariableInstancesByTaskId(Long taskId) {
        return findByQueryFilters(new QFilter[] { new QFilter(TASK_ID, "=", taskId) });
    }

    @Override
    public List<VariableInstanceEntity> findVariableInstancesByTaskIds(Set<Long> taskIds) {
        // A null or empty set returns an empty list without a query.
        if (taskIds == null || taskIds.isEmpty()) {
            return new ArrayList<>();
        }
        return findByQueryFilters(new QFilter[] { new QFilter(TASK_ID, "in", taskIds) });
    }

    /** 执行本身的变量（不含其任务上的局部变量） */
    @Override
    public List<VariableInstanceEntity> findVariableInstancesByExecutionId(Long executionId) {
        return findByQueryFilters(new QFilter[] { new QFilter(EXECUTION_ID, "=", executionId), new QFilter(TASK_ID, "=", 0L) });
    }

    @Override
    public VariableInstanceEntity findVariableInstanceByExecutionAndName(Long executionId, String name) {
        List<VariableInstanceEntity> list = findByQueryFilters(new QFilter[] { new QFilter(EXECUTION_ID, "=", executionId),
                new QFilter(TASK_ID, "=", 0L), new QFilter(NAME, "=", name) });
        // Returns the first matching row, or null when none exists.
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public List<VariableInstanceEntity> findVariableInstancesByExecutionAndNames(Long executionId, Collection<String> names) {
        return findByQueryFilters(new QFilter[] { new QFilter(EXECUTION_ID, "=", executionId), new QFilter(TASK_ID, "=", 0L),
                new QFilter(NAME, "in", names) });
    }

    @Override
    public Map<String, Object> findVariableInstancesByExecutionAndNames(Long executionId, String[] names) {
        Map<String, Object> result = new HashMap<>();
        // Builds a name-to-decoded-value map; a name with no row is simply absent from the map.
        for (VariableInstanceEntity v : findVariableInstancesByExecutionAndNames(executionId, java.util.Arrays.asList(names))) {
            result.put(v.getName(), v.getValue());
        }
        return result;
    }

    @Override
    public VariableInstanceEntity findVariableInstanceByTaskAndName(Long taskId, String name) {
        List<VariableInstanceEntity> list = findByQueryFilters(new QFilter[] { new QFilter(TASK_ID, "=", taskId),
                new QFilter(NAME, "=", name) });
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public List<VariableInstanceEntity> findVariableInstancesByTaskAndNames(Long taskId, Collection<String> names) {
        return findByQueryFilters(new QFilter[] { new QFilter(TASK_ID, "=", taskId), new QFilter(NAME, "in", names) });
    }

    @Override
    public void deleteVariableInstanceByTask(TaskEntity task) {
        // A null task or a task without an id deletes nothing.
        if (task != null && WfUtils.isNotEmpty(task.getId())) {
            deleteByFilters(new QFilter[] { new QFilter(TASK_ID, "=", task.getId()) });
        }
    }

    @Override
    public List<VariableInstanceEntity> findVariableInstancesByProcessInstanceId(Long processInstanceId) {
        return findByQueryFilters(new QFilter[] { new QFilter(PROC_INST_ID, "=", processInstanceId) });
    }

    /** 按条件查变量；变量名不为空时只取该名称，isLocal 为真时只取执行上的（不含任务局部变量） */
    @Override
    public List<VariableInstanceEntity> findVariableInstancesByFilters(QFilter[] qFilters, Object variableName, boolean isLocal) {
        List<QFilter> filters = new ArrayList<>();
        // A null qFilters array is treated as no extra conditions, so only the name and local
        // filters apply.
        if (qFilters != null) {
            filters.addAll(java.util.Arrays.asList(qFilters));
        }
        if (variableName != null) {
            filters.add(new QFilter(NAME, "=", variableName));
        }
        if (isLocal) {
            filters.add(new QFilter(TASK_ID, "=", 0L));
        }
        return findByQueryFilters(filters.toArray(new QFilter[0]));
    }

    /** 业务申请人（bizApplier）与其名称（bizApplierName） */
    @Override
    public Map<String, String> findBizApplierInfoByProcessInstanceId(Long processInstanceId) {
        Map<String, String> result = new HashMap<>();
        for (VariableInstanceEntity v : findByQueryFilters(new QFilter[] { new QFilter(PROC_INST_ID, "=", processInstanceId),
                new QFilter(NAME, "in", new String[] { VariableConstants.BIZAPPLIER, VariableConstants.BIZAPPLIERNAME }) })) {
            // Takes the stored text rather than the decoded value, so every entry is returned as a
            // String.
            result.put(v.getName(), v.getTextValue());
        }
        return result;
    }

    @Override
    public Map<String, Object> findVariablesByTaskId(Long id) {
        Map<String, Object> result = new HashMap<>();
        for (VariableInstanceEntity v : findVariableInstancesByTaskId(id)) {
            // Only the task's own variables are read; execution-level variables are not merged in.
            result.put(v.getName(), v.getValue());
        }
        return result;
    }

    @Override
    public List<ValueFields> findVariableInstancesByProcessInstanceId(Long id, String[] names) {
        // The found entities are returned through their ValueFields view.
        return new ArrayList<>(findByQueryFilters(new QFilter[] { new QFilter(PROC_INST_ID, "=", id), new QFilter(NAME, "in", names) }));
    }
}
