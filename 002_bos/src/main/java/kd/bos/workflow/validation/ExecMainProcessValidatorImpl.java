/*
 * Composite process-level validator: validate and collectValidationDatas both walk the registered
 * sets in insertion order. Each validator receives the same BpmnModel and keyMap and appends to
 * the shared errors or validationDatas list.
 */
package kd.bos.workflow.validation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.validation.validator.MainProcessValidatorSet;
import kd.bos.workflow.validation.validator.impl.MainProcessValidator;

/**
 * Runs every validator of every added set, in the order added.
 */
public class ExecMainProcessValidatorImpl implements ExecMainProcessValidator {
	private final List<MainProcessValidatorSet> validatorSets = new ArrayList<>();

	/**
	 * Duplicates are not filtered, so a set added twice runs twice.
	 */
	public void addValidatorSet(MainProcessValidatorSet validatorSet) {
		validatorSets.add(validatorSet);
	}

	@Override
	public void validate(BpmnModel bpmnModel, List<ValidationError> errors, Map<String, Object> keyMap) {
		for (MainProcessValidatorSet validatorSet : validatorSets) {
			for (MainProcessValidator validator : validatorSet.getValidators()) {
				validator.validate(bpmnModel, errors, keyMap);
			}
		}
	}

	@Override
	public void collectValidationDatas(BpmnModel bpmnModel, List<ValidationData> validationDatas,
			Map<String, Object> keyMap) {
		for (MainProcessValidatorSet validatorSet : validatorSets) {
			for (MainProcessValidator validator : validatorSet.getValidators()) {
				// Nothing is deduplicated; each validator's references are appended in turn.
				validator.collectValidationDatas(bpmnModel, validationDatas, keyMap);
			}
		}
	}
}
