package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.Map;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;


public interface HistoricVariableInstanceEntityManager extends EntityManager<HistoricVariableInstanceEntity> {

    void deleteHistoricVariableInstanceByProcessInstanceId(Long p0);

    void deleteHistoricVariableInstancesByTaskId(Long p0);

    Map<String,Object> findHistoricVariableInstancesByExecutionId(Long p0, String[] strings1);

    void findHistoricVariableInstancesByTaskIdAndVarName(Long p0, String p1);

    void findVariablesByTaskId(Long p0);
}
