package kd.bos.workflow.validation.validator;

import java.util.List;

import kd.bos.workflow.bpmn.model.BaseElement;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.validator.util.ValidatorConstants;

/**
 * Root of the validators: helpers that turn a found problem into a ValidationError. The problem
 * key goes into objType, the description into info and defaultDescription; the process and the
 * element name the object. An error is a system error, a warning only a warning.
 */
public abstract class ValidatorImpl {

	protected void addError(List<ValidationError> errors, String problem, Process process, BaseElement baseElement,
			String description, boolean isWarning) {
		ValidationError error = new ValidationError();
		error.setObjType(problem);
		error.setDefaultDescription(description);
		error.setInfo(description);
		// Only two levels come from here: a warning, or a system error that
		// ValidatorUtil.hasErrorInfo counts.
		error.setInfoType(isWarning ? ValidatorConstants.INFO_TYPE_W : ValidatorConstants.INFO_TYPE_SE);
		if (process != null) {
			// Falls back to the id only when the name is null; an empty name is kept as is.
			error.setTitle(process.getName() != null ? process.getName() : process.getId());
		}
		if (baseElement != null) {
			// Same fallback as the title: the id only for a null name.
			error.setObjName(baseElement.getName() != null ? baseElement.getName() : baseElement.getId());
		}
		errors.add(error);
	}

	protected void addError(List<ValidationError> errors, String problem, Process process, BaseElement baseElement,
			String description) {
		addError(errors, problem, process, baseElement, description, false);
	}

	protected void addError(List<ValidationError> errors, String problem, Process process, String description) {
		// The process stands in for the element too, so objName shows the process name.
		addError(errors, problem, process, process, description, false);
	}

	protected void addError(List<ValidationError> errors, String problem, String description) {
		// Without a process or element, title and objName stay null.
		addError(errors, problem, null, null, description, false);
	}

	protected void addWarning(List<ValidationError> errors, String problem, Process process, BaseElement baseElement,
			String description) {
		addError(errors, problem, process, baseElement, description, true);
	}
}
