/*
 * Declares deletion and lookup of historic variables by process instance or by task. The
 * Map<String, Object> methods return each variable name mapped to its type-selected value, while
 * the by-name task lookups return the entities themselves, either singly or keyed by name.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.Map;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * 历史变量管理
 */
public interface HistoricVariableInstanceEntityManager extends EntityManager<HistoricVariableInstanceEntity> {

    void deleteHistoricVariableInstanceByProcessInstanceId(Long processInstanceId);

    void deleteHistoricVariableInstancesByTaskId(Long taskId);

    /** 流程实例中给定名称的变量：名称到取值 */
    Map<String, Object> findHistoricVariableInstancesByExecutionId(Long processInstanceId, String[] names);

    HistoricVariableInstanceEntity findHistoricVariableInstancesByTaskIdAndVarName(Long taskId, String name);

    Map<String, HistoricVariableInstanceEntity> findHistoricVariableInstancesByTaskIdAndVarNames(Long taskId, String[] names);

    /** 任务的全部历史变量：名称到取值 */
    Map<String, Object> findVariablesByTaskId(Long taskId);
}
