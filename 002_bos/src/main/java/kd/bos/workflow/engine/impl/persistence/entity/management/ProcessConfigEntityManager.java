package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;


public interface ProcessConfigEntityManager extends EntityManager<ProcessConfigEntity> {

    void deleteProcessConfigByCondRuleId(Long p0);

    List<ProcessConfigEntity> findProcessConfigByEventAndTargetEntity(String p0, String p1);

    ProcessConfigEntity getOrCreateProcessConfig(long p0);
}
