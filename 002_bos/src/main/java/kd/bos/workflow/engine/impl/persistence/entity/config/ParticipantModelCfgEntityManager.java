package kd.bos.workflow.engine.impl.persistence.entity.config;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;


public interface ParticipantModelCfgEntityManager extends EntityManager<ParticipantModelCfgEntity> {

    String getExtendParticipantModelCfgs();
}
