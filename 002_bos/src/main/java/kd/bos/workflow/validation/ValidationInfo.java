package kd.bos.workflow.validation;

/**
 * Locates a checked element and holds the message parts shown when a collected reference fails:
 * the same parts a ValidationError carries, copied into one by ValidatorUtil.getValidationError.
 */
public class ValidationInfo extends ValidationError {
}
