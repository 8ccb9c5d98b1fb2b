package kd.bos.workflow.engine.impl.persistence.entity.job;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;


public interface JobEntityManager extends EntityManager<JobEntity> {

    String findJobByMsgTypeAndBusKey(String[] strings, String p1);
}
