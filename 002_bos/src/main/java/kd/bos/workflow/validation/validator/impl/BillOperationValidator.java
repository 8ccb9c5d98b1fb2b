/*
 * Checks all collected operation references in one pass. Entries without a bill or operation are
 * skipped, and each distinct bill-and-operation pair is looked up in entity metadata once and
 * memoised. Every failing reference gets its own error, built from its ValidationInfo, with the
 * operation and a not-found word appended.
 */
package kd.bos.workflow.validation.validator.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationDataCollator;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.validator.DataValidatorImpl;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

/**
 * 单据操作校验: every referenced operation must be an operation of its bill. A reference without a
 * bill is left to the bill checks.
 */
public class BillOperationValidator extends DataValidatorImpl {

	@Override
	public void validate(ValidationDataCollator validationDataCollator, List<ValidationError> errors) {
		// No operation references means there is nothing to check.
		List<ValidationData> validationDatas = validationDataCollator.getOperations();
		if (validationDatas == null || validationDatas.isEmpty()) {
			return;
		}
		// Cache keyed by "bill.operation". Three references to the same pair cost one metadata
		// lookup but still produce three errors when the operation is missing.
		Map<String, Boolean> found = new HashMap<>();
		for (ValidationData validationData : validationDatas) {
			String billNumber = validationData.getBillNumber();
			String operation = validationData.getBillOperation();
			if (WfUtils.isEmpty(billNumber) || WfUtils.isEmpty(operation)) {
				continue;
			}
			boolean exists = found.computeIfAbsent(billNumber + '.' + operation, k -> hasOperation(billNumber, operation));
			if (!exists) {
				ValidationError error = ValidatorUtil.getValidationError(validationData.getValidationInfo());
				// The info becomes the reference's own text, then the operation in parentheses
				// such as "(submit)", then the not-found word, joined by strConcat.
				error.setInfo(ValidatorUtil.strConcat(validationData.getValidationInfo().getInfo(), "(" + operation + ")",
						ResManager.loadKDString("不存在", "BillOperationValidator_0", "bos-wf-engine")));
				errors.add(error);
			}
		}
	}

	/**
	 * An unknown bill has no operations, so its operations count as missing.
	 */
	static boolean hasOperation(String billNumber, String operation) {
		// Any runtime failure of the lookup, such as metadata that cannot be loaded, counts as a
		// missing operation instead of aborting the validation.
		try {
			return EntityMetadataCache.getDataEntityOperate(billNumber, operation) != null;
		} catch (RuntimeException e) {
			return false;
		}
	}
}
