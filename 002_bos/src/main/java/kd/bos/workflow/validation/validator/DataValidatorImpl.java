package kd.bos.workflow.validation.validator;

import java.util.List;

import kd.bos.workflow.validation.ValidationDataCollator;
import kd.bos.workflow.validation.ValidationError;

/**
 * Base of the data validators: each checks one kind of the references collected from the
 * process elements (bills, operations, roles, users…) in one batch and adds an error for every
 * reference that fails.
 */
public abstract class DataValidatorImpl extends ValidatorImpl {

	/**
	 * errors is shared by every data validator of the run, so add to it and never clear it.
	 */
	public abstract void validate(ValidationDataCollator validationDataCollator, List<ValidationError> errors);
}
