/*
 * Composite data validator: sets added through addValidatorSet run in insertion order, and each of
 * their validators reads the same collated references and appends to one shared errors list.
 */
package kd.bos.workflow.validation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.validation.validator.DataValidatorImpl;
import kd.bos.workflow.validation.validator.DataValidatorSet;

/**
 * Runs every data validator of every added set, in the order added.
 */
public class ExecDataValidatorImpl implements ExecDataValidator {
	private final List<DataValidatorSet> validatorSets = new ArrayList<>();

	public void addValidatorSet(DataValidatorSet validatorSet) {
		validatorSets.add(validatorSet);
	}

	@Override
	public void validate(ValidationDataCollator validationDataCollator, List<ValidationError> errors) {
		for (DataValidatorSet validatorSet : validatorSets) {
			for (DataValidatorImpl validator : validatorSet.getValidators()) {
				// An exception from any validator ends the whole run.
				validator.validate(validationDataCollator, errors);
			}
		}
	}
}
