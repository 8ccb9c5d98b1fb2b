/*
 * Gathers the script numbers named by the collected data, removes duplicates, looks them all up in
 * ide_pluginscript, then reports each item whose non-empty number was not returned. The lookup
 * helper is static and package-visible, and ExtItfValidator reuses it for its script settings.
 */
package kd.bos.workflow.validation.validator.impl;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationDataCollator;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.validator.DataValidatorImpl;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

/**
 * 脚本校验: every referenced plugin script must exist (ide_pluginscript, by number), checked in one
 * query.
 */
public class KScriptValidator extends DataValidatorImpl {

	@Override
	public void validate(ValidationDataCollator validationDataCollator, List<ValidationError> errors) {
		List<ValidationData> validationDatas = validationDataCollator.getKs();
		if (validationDatas == null || validationDatas.isEmpty()) {
			return;
		}
		// A set is used, so a number referenced several times is queried only once.
		Set<String> numbers = new HashSet<>();
		for (ValidationData validationData : validationDatas) {
			if (WfUtils.isNotEmpty(validationData.getKsScript())) {
				numbers.add(validationData.getKsScript());
			}
		}
		Set<String> existing = existingScripts(numbers);
		// This second pass walks the same list: for example, numbers a, a and b with only a in the
		// table give one error, for the b item.
		for (ValidationData validationData : validationDatas) {
			String number = validationData.getKsScript();
			if (WfUtils.isNotEmpty(number) && !existing.contains(number)) {
				ValidationError error = ValidatorUtil.getValidationError(validationData.getValidationInfo());
				error.setInfo(ValidatorUtil.strConcat(validationData.getValidationInfo().getInfo(),
						ResManager.loadKDString("不存在", "KScriptValidator_0", "bos-wf-engine")));
				errors.add(error);
			}
		}
	}

	/**
	 * Returns the subset of the given numbers found in the table, and an empty input returns an
	 * empty set without any query.
	 */
	static Set<String> existingScripts(Set<String> numbers) {
		Set<String> existing = new HashSet<>();
		if (numbers.isEmpty()) {
			return existing;
		}
		for (DynamicObject script : QueryServiceHelper.query("ide_pluginscript", "id,number",
				new QFilter[] { new QFilter("number", "in", numbers) })) {
			existing.add(script.getString("number"));
		}
		return existing;
	}
}
