package kd.bos.workflow.validation;

import java.util.List;

/**
 * Checks the references collected from the whole process, grouped by kind
 * (ValidatorUtil.collatValidationDatas), and adds an error for each one that fails.
 */
public interface ExecDataValidator {

	/**
	 * The references arrive already grouped by kind; errors are only appended to.
	 */
	void validate(ValidationDataCollator validationDataCollator, List<ValidationError> errors);
}
