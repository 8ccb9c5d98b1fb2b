package kd.bos.workflow.validation;

import java.util.List;
import java.util.Map;

import kd.bos.workflow.bpmn.model.BpmnModel;

/**
 * Runs the validators of the process as a whole: validate adds the errors of the model itself,
 * collectValidationDatas gathers the references of the process level settings for the data
 * validator.
 */
public interface ExecMainProcessValidator {

	/**
	 * keyMap holds the message parts shared by all validators of the run.
	 */
	void validate(BpmnModel bpmnModel, List<ValidationError> errors, Map<String, Object> keyMap);

	/**
	 * Only gathers references; nothing is checked until the data validators run.
	 */
	void collectValidationDatas(BpmnModel bpmnModel, List<ValidationData> validationDatas, Map<String, Object> keyMap);
}
