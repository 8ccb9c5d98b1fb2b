/*
 * Confirms that every bill number referenced by workflow validation data names an existing form in
 * bos_formmeta, and adds one "does not exist" error for each unmatched item. All numbers are
 * collected into a set and loaded in one query. A form whose model type is BaseFormModel or
 * BillFormModel is also registered under its number plus "_mob", so the mobile variant of such a
 * form counts as existing.
 */
package kd.bos.workflow.validation.validator.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationDataCollator;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.ValidationInfo;
import kd.bos.workflow.validation.validator.DataValidatorImpl;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

/**
 * 单据数据校验
 */
public class BillValidator extends DataValidatorImpl {

	@Override
	public void validate(ValidationDataCollator validationDataCollator, List<ValidationError> errors) {
		final List<ValidationData> validationDatas = validationDataCollator.getBills();
		final Set<String> billNumbers = new HashSet<>(2);

		for (ValidationData validationData : validationDatas) {
			billNumbers.add(validationData.getBillNumber());
		}

		final String selectFields = "id,number,name,modeltype";
		final QFilter idFilter = new QFilter("number", "in", billNumbers);
		QFilter[] filters = new QFilter[] { idFilter };
		DynamicObjectCollection billObjects = QueryServiceHelper.query("bos_formmeta", selectFields, filters);
		final Map<String, DynamicObject> billInfos = new HashMap<String, DynamicObject>();
		// Only rows whose number is in the batch are fetched. So "ab_mob" resolves through the
		// alias only when "ab" is also in the batch, or when a form numbered "ab_mob" exists
		// itself.
		if (billObjects.size() > 0) {
			for (DynamicObject userObject : billObjects) {
				if ("BaseFormModel".equals(userObject.getString("modeltype"))
						|| "BillFormModel".equals(userObject.getString("modeltype"))) {
					billInfos.put(userObject.getString("number") + "_mob", userObject);
				}
				billInfos.put(userObject.getString("number"), userObject);

			}
		}

		for (ValidationData validationData : validationDatas) {
			String billNumber = validationData.getBillNumber();
			DynamicObject billInfo = billInfos.get(billNumber);
			if (billInfo == null) {
				final ValidationInfo vInfo = validationData.getValidationInfo();
				final ValidationError error = ValidatorUtil.getValidationError(vInfo);
				String info = vInfo.getInfo();
				info = ValidatorUtil.strConcat(info, ResManager.loadKDString("不存在", "BillValidator_0", "bos-wf-engine"));
				error.setInfo(info);
				errors.add(error);
			}
		}
	}

}
