package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.List;
import java.util.Set;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;


public interface ProcessDefinitionInfoEntityManager extends EntityManager<ProcessDefinitionInfoEntity> {

    void findAllOperations(Set<String> p0);

    List<String> findAllOperationsByDef(Long p0);

    void findBillExceptionOperation(Long p0, String p1, String p2);

    void findProcessDefinitionInfoByProcessDefinitionId(Long p0);
}
