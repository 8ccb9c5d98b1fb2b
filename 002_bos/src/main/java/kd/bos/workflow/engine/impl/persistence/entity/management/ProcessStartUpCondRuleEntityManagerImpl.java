/*
 * Persists start-up condition rules (a condition expression or a plugin) and mirrors each change
 * onto the process definition's configuration record. Insert and update both go through
 * saveOrUpdate. It loads or creates the config for the rule's definition, lets the parent class
 * persist the rule, then copies the condition text and the rule id into the config and saves it.
 * Delete removes the rule first, then the config linked to the rule id.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;

/**
* @Description 流程启动规则（条件表达式、插件）管理
*/
public class ProcessStartUpCondRuleEntityManagerImpl extends CommonCondRuleEntityManagerImpl {
	
	public ProcessStartUpCondRuleEntityManagerImpl(ProcessEngineConfigurationImpl configuration) {
		super(configuration);
	}
	
	@Override
	public void insert(ConditionalRuleEntity entity, boolean fireCreateEvent) {
		saveOrUpdate(entity, fireCreateEvent, true);
	}
	
	@Override
	public ConditionalRuleEntity update(ConditionalRuleEntity entity, boolean fireUpdateEvent) {
		return saveOrUpdate(entity, fireUpdateEvent, false);
	}
	
	/**
	* @Description 设置流程配置（流程启动规则关联流程定义的一个属性）
	*/
	protected ConditionalRuleEntity saveOrUpdate(ConditionalRuleEntity entity, boolean fireCreateEvent, boolean insert) {
		ProcessConfigEntityManager procConfManager = this.getProcessConfigEntityManager();
		ProcessConfigEntity processConfig = procConfManager.getOrCreateProcessConfig(entity.getProcdefid());
		String condition = WfUtils.isNotEmpty(entity.getExpression()) ? entity.getExpression() : entity.getPlugin();
		if (insert) {
			logger.info("--：begin insert ConditionalRuleEntity! " + entity);
			super.insert(entity, fireCreateEvent);
			logger.info("--：after insert ProcessConfigEntity! " + processConfig);
		} else {
			logger.info("--：begin update ConditionalRuleEntity! " + entity);
			super.update(entity, fireCreateEvent);
			logger.info("--：after update ProcessConfigEntity! " + processConfig);
		}
		processConfig.setStartCondition(condition);
		processConfig.setCondRuleId(entity.getId());
		procConfManager.update(processConfig);
		return entity;
	}
	
	@Override
	public void delete(ConditionalRuleEntity entity, boolean fireDeleteEvent) {
		logger.info("--：begin delete ConditionalRuleEntity! " + entity);
		super.delete(entity, fireDeleteEvent);
		logger.info("--：begin delete ProcessConfig! " + entity);
		this.getProcessConfigEntityManager().deleteProcessConfigByCondRuleId(entity.getId());
	}

}
