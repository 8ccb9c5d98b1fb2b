package kd.bos.workflow.validation.validator;

import java.util.ArrayList;
import java.util.List;

/**
 * A named set of the validators of one flow element kind.
 */
public class BaseElementValidatorSet {
	private final String name;
	/**
	 * getValidators returns this list itself, so callers can change the set through it.
	 */
	private final List<BaseElementValidatorImpl> validators = new ArrayList<>();

	public BaseElementValidatorSet(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void addValidator(BaseElementValidatorImpl validator) {
		validators.add(validator);
	}

	/**
	 * The live list, not a copy.
	 */
	public List<BaseElementValidatorImpl> getValidators() {
		return validators;
	}
}
