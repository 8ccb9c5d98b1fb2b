package kd.bos.workflow.validation.validator;

import java.util.ArrayList;
import java.util.List;

/**
 * A named set of the data validators, run in the order they were added.
 */
public class DataValidatorSet {
	private final String name;
	private final List<DataValidatorImpl> validators = new ArrayList<>();

	public DataValidatorSet(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void addValidator(DataValidatorImpl validator) {
		validators.add(validator);
	}

	/**
	 * The live list, not a copy; ExecDataValidatorImpl iterates it, so adding during a run throws
	 * ConcurrentModificationException.
	 */
	public List<DataValidatorImpl> getValidators() {
		return validators;
	}
}
