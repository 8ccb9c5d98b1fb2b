/*
 * Ordered, named list of process-level validators; the name is only stored. getValidators returns
 * the live list, so adding through it changes what every runner holding this set executes.
 */
package kd.bos.workflow.validation.validator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.validation.validator.impl.MainProcessValidator;

/**
 * A named set of the validators of the process as a whole.
 */
public class MainProcessValidatorSet {
	private final String name;
	private final List<MainProcessValidator> validators = new ArrayList<>();

	public MainProcessValidatorSet(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void addValidator(MainProcessValidator validator) {
		validators.add(validator);
	}

	public List<MainProcessValidator> getValidators() {
		return validators;
	}
}
