/*
 * Parses the organisation id of each collected item and fetches all distinct ids from bos_org in
 * one query. It then walks the items again: a missing or unparseable id gives an error, a disabled
 * organisation gives a warning, and an enabled one gives nothing.
 */
package kd.bos.workflow.validation.validator.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationDataCollator;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.validator.DataValidatorImpl;
import kd.bos.workflow.validation.validator.util.ValidatorConstants;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

/**
 * 组织校验: every referenced organisation must exist in bos_org (an error otherwise); a disabled one
 * is only a warning, like a disabled user.
 */
public class OrgValidator extends DataValidatorImpl {

	@Override
	public void validate(ValidationDataCollator validationDataCollator, List<ValidationError> errors) {
		List<ValidationData> validationDatas = validationDataCollator.getOrgs();
		if (validationDatas == null || validationDatas.isEmpty()) {
			return;
		}
		Set<Long> orgIds = new HashSet<>();
		for (ValidationData validationData : validationDatas) {
			Long id = toId(validationData.getOrg());
			if (id != null) {
				orgIds.add(id);
			}
		}
		// The map is keyed by id, so each item is matched without another query. With no parseable
		// ids the map stays empty and every item is reported missing.
		Map<Long, DynamicObject> orgs = new HashMap<>();
		if (!orgIds.isEmpty()) {
			for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,enable",
					new QFilter[] { new QFilter("id", "in", orgIds) })) {
				orgs.put(org.getLong("id"), org);
			}
		}
		for (ValidationData validationData : validationDatas) {
			String info = validationData.getValidationInfo().getInfo();
			// A null id from toId finds nothing in the map, so an unparseable value falls into the
			// missing branch.
			DynamicObject org = orgs.get(toId(validationData.getOrg()));
			if (org == null) {
				ValidationError error = ValidatorUtil.getValidationError(validationData.getValidationInfo());
				error.setInfo(ValidatorUtil.strConcat(info, ResManager.loadKDString("不存在", "OrgValidator_0", "bos-wf-engine")));
				errors.add(error);
			} else if (!org.getBoolean("enable")) {
				ValidationError error = ValidatorUtil.getValidationError(validationData.getValidationInfo());
				error.setInfo(ValidatorUtil.strConcat(info, ResManager.loadKDString("未启用", "OrgValidator_1", "bos-wf-engine")));
				// The error starts from the item's validation info and is then downgraded to
				// INFO_TYPE_W.
				error.setInfoType(ValidatorConstants.INFO_TYPE_W);
				errors.add(error);
			}
		}
	}

	/**
	 * An id that is not a number names no organisation.
	 */
	private static Long toId(String org) {
		// Surrounding spaces are trimmed, so " 100 " gives 100, while "abc" or null gives null.
		try {
			return org == null ? null : Long.valueOf(org.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
