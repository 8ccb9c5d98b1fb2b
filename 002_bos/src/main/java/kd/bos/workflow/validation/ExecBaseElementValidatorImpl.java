/*
 * Composite element validator. Sets are registered with addValidatorSet, and both validate and
 * collectValidationDatas walk every set, and every validator in each, in insertion order. All of
 * them write into the same errors or validationDatas list and share one keyMap.
 */
package kd.bos.workflow.validation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.validation.validator.BaseElementValidatorImpl;
import kd.bos.workflow.validation.validator.BaseElementValidatorSet;

/**
 * Runs every validator of every added set, in the order added.
 */
public class ExecBaseElementValidatorImpl implements ExecBaseElementValidator {
	/**
	 * Insertion order is kept, and adding the same set twice runs its validators twice.
	 */
	private final List<BaseElementValidatorSet> validatorSets = new ArrayList<>();

	public void addValidatorSet(BaseElementValidatorSet validatorSet) {
		validatorSets.add(validatorSet);
	}

	@Override
	public void validate(FlowElement flowElement, List<ValidationError> errors, Map<String, Object> keyMap) {
		for (BaseElementValidatorSet validatorSet : validatorSets) {
			for (BaseElementValidatorImpl validator : validatorSet.getValidators()) {
				// Each validator appends to the shared list, and no result stops the loop; only an
				// exception thrown by a validator ends it early.
				validator.validate(flowElement, errors, keyMap);
			}
		}
	}

	@Override
	public void collectValidationDatas(Process process, FlowElement flowElement, List<ValidationData> validationDatas,
			Map<String, Object> keyMap) {
		for (BaseElementValidatorSet validatorSet : validatorSets) {
			for (BaseElementValidatorImpl validator : validatorSet.getValidators()) {
				validator.collectValidationDatas(process, flowElement, validationDatas, keyMap);
			}
		}
	}
}
