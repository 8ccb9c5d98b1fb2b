/*
 * Declares storage and lookup for executions, meaning process instances and the child executions
 * under them. Callers create a child under a parent execution. They look executions up by business
 * key, process instance, root instance, parent, super execution or node. They delete a subtree of
 * children, a single execution with its data, or a whole instance. The paged start-user query
 * returns plain rows rather than entities.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * 执行（流程实例与其分支）的管理
 */
public interface ExecutionEntityManager extends EntityManager<ExecutionEntity> {

    /** 在父执行下新建一个活动的子执行并入库 */
    ExecutionEntity createChildExecution(ExecutionEntity parentExecutionEntity);

    /** 删除父执行下的全部子执行（含其任务与变量） */
    void deleteChildrenExecutions(Long parentExecutionId);

    /**
     * Removes one execution together with its tasks and variables; deleteReason and cancel are
     * handed on unchanged to the deletion of each task.
     */
    void deleteExecutionAndRelatedData(ExecutionEntity executionEntity, String deleteReason, boolean cancel);

    /** 删除流程实例的全部运行时数据：执行、任务、参与人、变量 */
    void deleteProcessInstance(Long processInstanceId, String deleteReason, boolean cancel);

    /**
     * Answers only whether such an execution exists, without loading any entity.
     */
    boolean existActiveExecutionsByBusinessKey(String businessKey);

    List<ExecutionEntity> findActiveExecutionsByBusinessKey(String businessKey);

    List<ExecutionEntity> findActiveExecutionsByProcessInstanceId(Long processInstanceId);

    List<ExecutionEntity> findActiveExecutionsByRootProcessInstanceId(Long rootProcessInstanceId);

    /** 流程实例下的单据执行：键为 实体编码+单据主键，值为是否活动 */
    Map<String, Boolean> findAllBillExecution(Long processInstanceId);

    List<ExecutionEntity> findChildExecutionsByParentExecutionId(Long parentExecutionId);

    List<ExecutionEntity> findChildExecutionsByProcessInstanceId(Long processInstanceId);

    /** 单据执行下，业务主键为 pk 的那条实际流转的子执行 */
    ExecutionEntity findExecuteExecutionByBillExecutionIdAndPk(Long billExecutionId, String pk);

    /**
     * Returns null both when no row has this id and when the row found is not a process instance.
     */
    ExecutionEntity findProcessInstanceById(Long processInstanceId);

    /**
     * When several executions point at the same super execution, only the first one found is
     * returned.
     */
    ExecutionEntity findSubProcessInstanceBySuperExecutionId(Long superExecutionId);

    /** 用户发起的、仍在运行的顶层流程实例（申请单），分页 */
    DynamicObjectCollection getRootProinstancesByStartuserid(String uid, String billType, String entityNumber, int start,
            int limit, String filterSql, List<Object> params, String orderBy);

    /** 业务主键在流程中时，返回流程实例id，否则 null */
    String inProcess(String businessKey);

    /** 业务主键下、停在节点 activityId 上的活动执行 */
    ExecutionEntity findActiveExecutionByBusinessKeyAndActivityId(String businessKey, String activityId);
}
