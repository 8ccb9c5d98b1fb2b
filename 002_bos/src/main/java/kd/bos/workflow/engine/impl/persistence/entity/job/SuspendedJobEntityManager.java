package kd.bos.workflow.engine.impl.persistence.entity.job;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;


public interface SuspendedJobEntityManager extends EntityManager<SuspendedJobEntity> {

    String findJobByMsgTypeAndBusKey(String[] strings, String p1);
}
