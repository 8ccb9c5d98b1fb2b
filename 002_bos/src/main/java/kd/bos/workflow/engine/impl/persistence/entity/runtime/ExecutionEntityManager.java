package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;


public interface ExecutionEntityManager extends EntityManager<ExecutionEntity> {

    ExecutionEntity createChildExecution(ExecutionEntity executionEntity);

    void deleteChildrenExecutions(Long p0);

    void deleteExecutionAndRelatedData(ExecutionEntity executionEntity, String p1, boolean p2);

    void deleteProcessInstance(Long p0, Object p1, boolean p2);

    void existActiveExecutionsByBusinessKey(String p0);

    List<ExecutionEntity> findActiveExecutionsByBusinessKey(String p0);

    List<ExecutionEntity> findActiveExecutionsByProcessInstanceId(Long p0);

    void findActiveExecutionsByRootProcessInstanceId(Long p0);

    Map<String, Boolean> findAllBillExecution(Long p0);

    List<ExecutionEntity> findChildExecutionsByParentExecutionId(Long p0);

    List<ExecutionEntity> findChildExecutionsByProcessInstanceId(Long p0);

    String findExecuteExecutionByBillExecutionIdAndPk(Long p0, String p1);

    ExecutionEntity findProcessInstanceById(Long p0);

    ExecutionEntity findSubProcessInstanceBySuperExecutionId(Long p0);

    String getRootProinstancesByStartuserid(String p0, String p1, Object p2, int p3, int p4, String p5, List<Object> p6, String p7);

    String inProcess(String p0);
}
