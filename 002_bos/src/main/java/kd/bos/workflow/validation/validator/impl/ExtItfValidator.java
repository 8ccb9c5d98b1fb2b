package kd.bos.workflow.validation.validator.impl;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.extitf.ExtItfConstants;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationDataCollator;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.validator.DataValidatorImpl;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

/**
 * 外部接口校验: what an external interface setting points at must exist. An operation interface
 * names operations of the bill, a script one a plugin script (by number), a plugin one a class
 * that can be loaded here; a plugin run as a micro service lives elsewhere and is not checked.
 */
public class ExtItfValidator extends DataValidatorImpl {

	@Override
	public void validate(ValidationDataCollator validationDataCollator, List<ValidationError> errors) {
		List<ValidationData> validationDatas = validationDataCollator.getExtItfs();
		if (validationDatas == null || validationDatas.isEmpty()) {
			return;
		}
		for (ValidationData validationData : validationDatas) {
			String extItf = validationData.getExtItf();
			// Values ExternalInterfaceUtil does not accept are skipped, not reported.
			if (!ExternalInterfaceUtil.isValidValue(extItf) || exists(validationData.getBillNumber(), extItf)) {
				continue;
			}
			ValidationError error = ValidatorUtil.getValidationError(validationData.getValidationInfo());
			error.setInfo(ValidatorUtil.strConcat(validationData.getValidationInfo().getInfo(),
					ExternalInterfaceUtil.getExtItfTypeName(extItf), "(", ExternalInterfaceUtil.getFormattedShowValue(extItf), ")",
					ResManager.loadKDString("不存在", "ExtItfValidator_0", "bos-wf-engine")));
			errors.add(error);
		}
	}

	private boolean exists(String billNumber, String extItf) {
		// setting is the whole JSON; value is the type's own part, itself JSON for the operation
		// and script types.
		Map<String, Object> setting = ExternalInterfaceUtil.castJSONToMap(extItf);
		String value = ExternalInterfaceUtil.getExtItfValue(extItf);
		switch (ExternalInterfaceUtil.getExtItfType(extItf)) {
			case ExtItfConstants.OPERATION:
				Map<String, Object> ops = ExternalInterfaceUtil.castJSONToMap(value);
				// Both sides must pass; a side left empty counts as present.
				return operationExists(billNumber, ops.get(ExtItfConstants.OPERATION_FORWARD))
						&& operationExists(billNumber, ops.get(ExtItfConstants.OPERATION_WITHDRAW));
			case ExtItfConstants.SCRIPT:
				Object number = ExternalInterfaceUtil.castJSONToMap(value).get(ExtItfConstants.NUMBER);
				// Without a script number there is nothing to look up; otherwise one query for
				// this single number.
				return !WfUtils.isNotEmptyString(number)
						|| !KScriptValidator.existingScripts(Collections.singleton(number.toString())).isEmpty();
			case ExtItfConstants.PLUGIN:
				// A micro service plugin is not loaded here, so only its flag is read.
				return Boolean.TRUE.equals(setting.get(ExtItfConstants.MICROSERVICE)) || classExists(value);
			default:
				// Unknown types are never reported.
				return true;
		}
	}

	/**
	 * An empty side of an operation setting is not configured and so not missing.
	 */
	private boolean operationExists(String billNumber, Object operation) {
		// A configured operation needs a bill; without one it counts as missing.
		return !WfUtils.isNotEmptyString(operation) || (WfUtils.isNotEmpty(billNumber)
				&& BillOperationValidator.hasOperation(billNumber, operation.toString()));
	}

	private boolean classExists(String className) {
		if (WfUtils.isEmpty(className)) {
			return true;
		}
		try {
			// initialize false only loads the class; no static initializer runs.
			Class.forName(className.trim(), false, Thread.currentThread().getContextClassLoader());
			return true;
		} catch (ClassNotFoundException | LinkageError e) {
			return false;
		}
	}
}
