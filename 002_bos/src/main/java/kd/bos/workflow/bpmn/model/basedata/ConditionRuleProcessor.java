/*
 * Hands the entry entity of a ConditionalRuleEntity record to BaseDataHelper.recordConditionRule,
 * together with the record and both ids. The entry entity is passed as returned, null included;
 * records of other types are skipped.
 */
package kd.bos.workflow.bpmn.model.basedata;

import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;

/**
 * 条件规则中引用的基础资料（如角色）
 */
public class ConditionRuleProcessor implements IBaseDataProcessor {

	@Override
	public void process(BaseDataRecord baseDataRecord, Long procDefId, Long schemeId) {
		if (baseDataRecord.getBaseData() instanceof ConditionalRuleEntity) {
			ConditionalRuleEntity rule = (ConditionalRuleEntity) baseDataRecord.getBaseData();
			BaseDataHelper.recordConditionRule(rule.getEntryentity(), baseDataRecord, procDefId, schemeId);
		}
	}

}
