/*
 * Checks one sequence flow and collects the data referenced by its condition rule. validate
 * reports a missing source and a missing target as separate errors. collectValidationDatas hands
 * the rule's entries to ValidatorUtil under a key map tagged with the rule's type. Both methods
 * call the base class's buildObjectInfo on the caller's map before copying it, so the later puts
 * never change the caller's map.
 */
package kd.bos.workflow.validation.validator.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.validator.BaseElementValidatorImpl;
import kd.bos.workflow.validation.validator.util.ValidatorConstants;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

/**
 * A flow must join two nodes of the process; the references in its condition rule are collected
 * for the data check.
 */
public class SequenceflowValidator extends BaseElementValidatorImpl {

	@Override
	public void validate(FlowElement flowElement, List<ValidationError> errors, Map<String, Object> keyMapIn) {
		super.buildObjectInfo(flowElement, keyMapIn);
		Map<String, Object> keyMap = new HashMap<>(keyMapIn);
		keyMap.put(ValidatorConstants.KEY_INFOTYPE, ValidatorConstants.INFO_TYPE_SE);
		SequenceFlow flow = (SequenceFlow) flowElement;
		// An end counts as missing when its id is empty or when no element is set for it, so a
		// flow with an id but no element is reported too.
		if (WfUtils.isEmpty(flow.getSourceRef()) || flow.getSourceFlowElement() == null) {
			ValidationError error = ValidatorUtil.getValidationError(keyMap);
			error.setInfo(ResManager.loadKDString("必须有源节点", "SequenceflowValidator_0", "bos-wf-engine"));
			errors.add(error);
		}
		if (WfUtils.isEmpty(flow.getTargetRef()) || flow.getTargetFlowElement() == null) {
			ValidationError error = ValidatorUtil.getValidationError(keyMap);
			error.setInfo(ResManager.loadKDString("必须有目标节点", "SequenceflowValidator_1", "bos-wf-engine"));
			errors.add(error);
		}
	}

	@Override
	public void collectValidationDatas(Process process, FlowElement flowElement, List<ValidationData> validationDatas,
			Map<String, Object> keyMapIn) {
		// This runs before the null check, so the caller's map receives the object info even for a
		// flow without a rule.
		super.buildObjectInfo(flowElement, keyMapIn);
		ConditionalRuleEntity condRule = ((SequenceFlow) flowElement).getConditionalRule();
		if (condRule == null) {
			return;
		}
		Map<String, Object> keyMap = new HashMap<>(keyMapIn);
		keyMap.put(ValidatorConstants.KEY_OBJTYPE, ResManager.loadKDString("条件规则", "SequenceflowValidator_2", "bos-wf-engine"));
		keyMap.put(ValidatorConstants.KEY_INFO, ResManager.loadKDString("条件规则 ", "SequenceflowValidator_3", "bos-wf-engine"));
		// The rule type travels in the key map for the collection done per entry.
		keyMap.put(ValidatorConstants.RULETYPE, condRule.getType());
		ValidatorUtil.collectValidationDatasFromConditionRules(process, condRule.getEntryentity(), validationDatas, keyMap);
	}
}
