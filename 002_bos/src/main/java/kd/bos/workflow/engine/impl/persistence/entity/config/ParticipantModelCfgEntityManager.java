/*
 * Adds to the generic entity manager one lookup for participant model configurations that name a
 * parser.
 */
package kd.bos.workflow.engine.impl.persistence.entity.config;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * 参与人模型配置管理
 */
public interface ParticipantModelCfgEntityManager extends EntityManager<ParticipantModelCfgEntity> {

    List<ParticipantModelCfgEntity> getExtendParticipantModelCfgs();
}
