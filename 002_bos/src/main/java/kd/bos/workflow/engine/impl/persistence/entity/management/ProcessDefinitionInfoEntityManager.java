/*
 * Declares lookups over the operation records of process definitions: operations grouped by bill,
 * the operations of one definition, one record by definition, activity and operation, and one
 * record by definition.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * 流程定义的操作信息（单据、操作、节点）管理
 */
public interface ProcessDefinitionInfoEntityManager extends EntityManager<ProcessDefinitionInfoEntity> {

    /** 给定单据的全部操作：单据编码到操作集合 */
    Map<String, Set<String>> findAllOperations(Set<String> entityNumbers);

    /**
     * Distinct, non-empty operations of the definition, in the order the rows are returned.
     */
    List<String> findAllOperationsByDef(Long procDefId);

    /** 流程定义中、节点为 actId、操作为 operation 的单据异常操作信息 */
    ProcessDefinitionInfoEntity findBillExceptionOperation(Long procDefId, String actId, String operation);

    /**
     * Gives a single record even when the definition has several.
     */
    ProcessDefinitionInfoEntity findProcessDefinitionInfoByProcessDefinitionId(Long procDefId);
}
