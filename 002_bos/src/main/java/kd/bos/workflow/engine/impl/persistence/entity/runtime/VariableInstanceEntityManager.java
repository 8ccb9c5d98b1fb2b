/*
 * Declares the data-access operations for runtime variable instances by extending the generic
 * EntityManager for VariableInstanceEntity. Lookups are keyed by a task, execution or process
 * instance id, optionally narrowed by one or more variable names, and return entities,
 * name-to-value maps or ValueFields. As an interface it fixes only the signatures, so ordering,
 * null handling and what an unknown name yields are left to the implementation.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.variable.ValueFields;
import kd.bos.workflow.engine.impl.variable.VariableType;

/**
 * 变量实体管理器
 *
 */
public interface VariableInstanceEntityManager extends EntityManager<VariableInstanceEntity> {

	/**
	 * Builds an entity from a name, a type and a value; the caller chooses the VariableType.
	 */
	public VariableInstanceEntity create(String variableName, VariableType variableType, Object value);

	List<VariableInstanceEntity> findVariableInstancesByTaskId(Long taskId);

    List<VariableInstanceEntity> findVariableInstancesByTaskIds(Set<Long> taskIds);

	List<VariableInstanceEntity> findVariableInstancesByExecutionId(Long executionId);

	VariableInstanceEntity findVariableInstanceByExecutionAndName(Long executionId, String name);

    List<VariableInstanceEntity> findVariableInstancesByExecutionAndNames(Long executionId,Collection<String> names);

	/**
	 * Shares its name with the Collection overload but takes an array and returns a Map, so the
	 * static type of the argument decides which one is called.
	 */
	Map<String, Object> findVariableInstancesByExecutionAndNames(Long executionId, String[] names);

    VariableInstanceEntity findVariableInstanceByTaskAndName(Long taskId, String name);

    List<VariableInstanceEntity> findVariableInstancesByTaskAndNames(Long taskId, Collection<String> names);


	/**
	 * Takes the whole TaskEntity rather than an id, unlike the finders around it.
	 */
	void deleteVariableInstanceByTask(TaskEntity task);

    List<VariableInstanceEntity> findVariableInstancesByProcessInstanceId(Long processInstanceId);

    /**
     * A variableName that is not null keeps only variables of that name; isLocal keeps only those
     * with no task (task id 0).
     */
    List<VariableInstanceEntity> findVariableInstancesByFilters(QFilter[] qFilters, Object variableName, boolean isLocal);

    Map<String,String> findBizApplierInfoByProcessInstanceId(Long processInstanceId);

    Map<String,Object> findVariablesByTaskId(Long id);

	/**
	 * Overloads the single-argument process-instance finder with a name array and returns
	 * ValueFields instead of entities.
	 */
	List<ValueFields> findVariableInstancesByProcessInstanceId(Long id, String[] bizApplierKey);
}
