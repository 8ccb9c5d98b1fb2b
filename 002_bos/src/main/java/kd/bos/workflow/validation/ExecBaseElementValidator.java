package kd.bos.workflow.validation;

import java.util.List;
import java.util.Map;

import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.Process;

/**
 * Runs the validators of one flow element kind: validate adds the errors found on the element
 * itself, collectValidationDatas gathers the references (bills, roles, users…) that the data
 * validator checks afterwards in one batch. keyMap carries the shared values such as
 * entityNumber and bpmnModel.
 */
public interface ExecBaseElementValidator {

	/**
	 * Errors are added to the given list. keyMap is shared by every validator of the run.
	 */
	void validate(FlowElement flowElement, List<ValidationError> errors, Map<String, Object> keyMap);

	/**
	 * References are only gathered here; the data validator checks them afterwards in one batch.
	 */
	void collectValidationDatas(Process process, FlowElement flowElement, List<ValidationData> validationDatas,
			Map<String, Object> keyMap);
}
