/*
 * Checks one boundary event and reports each broken rule as its own error: no attachment, any
 * incoming flow, or no outgoing flow. The base class first builds the object info into the
 * caller's map. All errors then come from one copy of that map, marked INFO_TYPE_SE. The
 * data-collection hook adds nothing.
 */
package kd.bos.workflow.validation.validator.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.model.BoundaryEvent;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.validator.BaseElementValidatorImpl;
import kd.bos.workflow.validation.validator.util.ValidatorConstants;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

/**
 * A boundary event hangs on a node: it must be attached to one, no flow may enter it and at least
 * one must leave it.
 */
public class BoundaryEventValidator extends BaseElementValidatorImpl {

	@Override
	public void validate(FlowElement flowElement, List<ValidationError> errors, Map<String, Object> keyMapIn) {
		super.buildObjectInfo(flowElement, keyMapIn);
		// The map is copied so that the INFO_TYPE_SE setting below stays out of the caller's map.
		Map<String, Object> keyMap = new HashMap<>(keyMapIn);
		keyMap.put(ValidatorConstants.KEY_INFOTYPE, ValidatorConstants.INFO_TYPE_SE);
		BoundaryEvent boundary = (BoundaryEvent) flowElement;
		// The event counts as attached when either the reference id is non-empty or the referenced
		// element is set, and the error is raised only when both are missing.
		if (WfUtils.isEmpty(boundary.getAttachedToRefId()) && boundary.getAttachedToRef() == null) {
			ValidationError error = ValidatorUtil.getValidationError(keyMap);
			error.setInfo(ResManager.loadKDString("必须依附于一个节点", "BoundaryEventValidator_0", "bos-wf-engine"));
			errors.add(error);
		}
		// The three checks are independent, so one boundary event can produce up to three errors.
		if (!boundary.getIncomingFlows().isEmpty()) {
			ValidationError error = ValidatorUtil.getValidationError(keyMap);
			error.setInfo(ResManager.loadKDString("不能有进入的连线", "BoundaryEventValidator_1", "bos-wf-engine"));
			errors.add(error);
		}
		if (boundary.getOutgoingFlows().isEmpty()) {
			ValidationError error = ValidatorUtil.getValidationError(keyMap);
			error.setInfo(ResManager.loadKDString("必须有离开的连线", "BoundaryEventValidator_2", "bos-wf-engine"));
			errors.add(error);
		}
	}

	/**
	 * A boundary event refers to no data of its own.
	 */
	@Override
	public void collectValidationDatas(Process process, FlowElement flowElement, List<ValidationData> validationDatas,
			Map<String, Object> keyMap) {
	}
}
