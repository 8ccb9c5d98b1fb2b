/*
 * Checks that every element has a name and, for flow nodes only, also runs the parent's base
 * connection checks. Errors are built from a copy of the incoming keyMap whose info type is forced
 * to system error, so the caller's map keeps its own info type.
 */
package kd.bos.workflow.validation.validator.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.validator.BaseElementValidatorImpl;
import kd.bos.workflow.validation.validator.util.ValidatorConstants;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

/**
 * 基本字段校验: a node needs a name and the basic connections (entering, leaving, no duplicate or
 * unconditioned parallel exits).
 */
public class BasicValidator extends BaseElementValidatorImpl {

	@Override
	public void validate(FlowElement flowElement, List<ValidationError> errors, Map<String, Object> keyMapIn) {
		// Runs on the caller's map before the copy is made, so whatever it puts there is included
		// in the copy.
		super.buildObjectInfo(flowElement, keyMapIn);
		// The copy keeps the forced info type below from leaking into the shared map that later
		// validators receive.
		Map<String, Object> keyMap = new HashMap<>(keyMapIn);
		keyMap.put(ValidatorConstants.KEY_INFOTYPE, ValidatorConstants.INFO_TYPE_SE);
		// A missing name adds one error but does not skip the connection checks below.
		if (WfUtils.isEmpty(flowElement.getName())) {
			ValidationError error = ValidatorUtil.getValidationError(keyMap);
			error.setInfo(ResManager.loadKDString("名称不能为空", "BasicValidator_0", "bos-wf-engine"));
			error.setObjType(ResManager.loadKDString("基本信息", "BasicValidator_1", "bos-wf-engine"));
			errors.add(error);
		}
		// Elements that are not FlowNodes get only the name check.
		if (flowElement instanceof FlowNode) {
			super.validateBaseInfo(flowElement, errors, keyMap);
		}
	}

	/**
	 * Only the element's own fields are checked; no data is collected.
	 */
	@Override
	public void collectValidationDatas(Process process, FlowElement flowElement, List<ValidationData> validationDatas,
			Map<String, Object> keyMap) {
	}
}
