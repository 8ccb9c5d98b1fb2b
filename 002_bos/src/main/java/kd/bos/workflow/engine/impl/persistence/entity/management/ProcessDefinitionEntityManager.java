package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;


public interface ProcessDefinitionEntityManager extends EntityManager<ProcessDefinitionEntity> {

    void findEnabledHadBatchNumberBizFlowProcDefinitions(String p0, String p1);

    String findLatestEnableProcessDefinitionByKey(String p0);

    void findLatestEnabledProcessDefinitions(String p0, String p1, Long p2);

    List<Map<String, Object>> findLatestProcessDefinitionByEntityType(String p0, String p1);
}
