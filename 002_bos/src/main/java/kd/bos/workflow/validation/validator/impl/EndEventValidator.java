/*
 * Checks a single end node, with one error when no flow enters it and another when any flow leaves
 * it, so a node wrong both ways yields two errors. The base class builds the object info into the
 * caller's map first, and the errors are made from a copy of that map marked INFO_TYPE_SE. No
 * validation data is collected.
 */
package kd.bos.workflow.validation.validator.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.validator.BaseElementValidatorImpl;
import kd.bos.workflow.validation.validator.util.ValidatorConstants;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

/**
 * The end node closes the process: at least one flow must enter it and none may leave it.
 */
public class EndEventValidator extends BaseElementValidatorImpl {

	@Override
	public void validate(FlowElement flowElement, List<ValidationError> errors, Map<String, Object> keyMapIn) {
		super.buildObjectInfo(flowElement, keyMapIn);
		// The map is copied so that the info type set next stays out of the caller's map.
		Map<String, Object> keyMap = new HashMap<>(keyMapIn);
		keyMap.put(ValidatorConstants.KEY_INFOTYPE, ValidatorConstants.INFO_TYPE_SE);
		// The element is cast to FlowNode rather than to an end-event type, because only the
		// incoming and outgoing flow lists are needed.
		FlowNode end = (FlowNode) flowElement;
		if (end.getIncomingFlows().isEmpty()) {
			ValidationError error = ValidatorUtil.getValidationError(keyMap);
			error.setInfo(ResManager.loadKDString("必须有进入的连线", "EndEventValidator_0", "bos-wf-engine"));
			errors.add(error);
		}
		if (!end.getOutgoingFlows().isEmpty()) {
			ValidationError error = ValidatorUtil.getValidationError(keyMap);
			error.setInfo(ResManager.loadKDString("不能有离开的连线", "EndEventValidator_1", "bos-wf-engine"));
			errors.add(error);
		}
	}

	/**
	 * The end node refers to no data of its own.
	 */
	@Override
	public void collectValidationDatas(Process process, FlowElement flowElement, List<ValidationData> validationDatas,
			Map<String, Object> keyMap) {
	}
}
