/*
 * Declares how process configurations are stored and looked up: deleting by condition rule,
 * finding event-started configurations for a target bill, and getting or creating the
 * configuration of a process definition.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * 流程配置（发起单据、操作、启动条件、事件）管理
 */
public interface ProcessConfigEntityManager extends EntityManager<ProcessConfigEntity> {

    void deleteProcessConfigByCondRuleId(Long condRuleId);

    /** 由事件 eventNumber 发起、目标单据为 entityNumber 的流程配置 */
    List<ProcessConfigEntity> findProcessConfigByEventAndTargetEntity(String eventNumber, String entityNumber);

    /** 流程定义的配置，没有时新建一条 */
    ProcessConfigEntity getOrCreateProcessConfig(Long procDefId);
}
