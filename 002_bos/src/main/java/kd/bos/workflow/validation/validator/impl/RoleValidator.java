/*
 * Checks the workflow roles that a process refers to. It loads each referenced role from the
 * "wf_role" entity by id and reports roles that are not found or that have no entries. It also
 * reports an entry that has neither a user nor an alternate user. Every user and alternate user
 * found in a role's entries becomes user validation data. That data goes into a new collator, and
 * UserValidator checks it and adds its results to the same error list, so role problems and user
 * problems come back together.
 */
package kd.bos.workflow.validation.validator.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationDataCollator;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.ValidationInfo;
import kd.bos.workflow.validation.validator.DataValidatorImpl;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

public class RoleValidator extends DataValidatorImpl {
	@Override
	public void validate(ValidationDataCollator validationDataCollator,
			List<ValidationError> errors) {
		List<ValidationData> validationDatas = validationDataCollator.getRoles();
		if (validationDatas != null && validationDatas.size() > 0) {
			// Role numbers must parse as longs, because Long.parseLong throws
			// NumberFormatException on any non-numeric value. Duplicate numbers collapse in the
			// set, so each role is queried once.
			Set<Long> roleNumbers = new HashSet<Long>(validationDatas.size());
			for (ValidationData validationData : validationDatas) {
				roleNumbers.add(Long.parseLong(validationData.getRoleNumber()));
			}
			// Only the entry user, the alternate user and the role number are loaded, which are
			// the only fields read below. The filter matches role ids against the parsed numbers.
			DynamicObject[] roleObjects = BusinessDataServiceHelper.load("wf_role", "roleentry.user,number,roleentry.alternateuser",
					new QFilter[] {new QFilter("id", "in", roleNumbers)});
			Map<String, DynamicObject> roleInfos = new HashMap<String, DynamicObject>();
			if (roleObjects.length > 0) {
				for (DynamicObject roleObject : roleObjects) {
					// The map is keyed by the id as a string, so that the lookup below can use
					// each role number string unchanged.
					roleInfos.put(roleObject.getString("id"), roleObject);
				}
			}

			List<ValidationData> userIds = new ArrayList<ValidationData>();
			for (ValidationData validationData : validationDatas) {
				DynamicObject roleInfo = roleInfos.get(validationData.getRoleNumber());
				ValidationInfo vInfo = validationData.getValidationInfo();
				// The caller's validation info fields are copied into this map. Only "info" is
				// replaced later, once per user, just before a ValidationInfo is built from the
				// map.
				Map<String, Object> keyMap = new HashMap<String, Object>();
				keyMap.put("defaultDescription", vInfo.getDefaultDescription());
				keyMap.put("title", vInfo.getTitle());
				keyMap.put("secondTitle", vInfo.getSecondTitle());
				keyMap.put("objName", vInfo.getObjName());
				keyMap.put("objType", vInfo.getObjType());
				keyMap.put("infoType", vInfo.getInfoType());
				String info = vInfo.getInfo();
				// No role was loaded for this number, so one "does not exist" error is added and
				// no users are collected for it.
				if (roleInfo == null) {
					ValidationError validationError = ValidatorUtil
							.getValidationError(vInfo);
					String info1 = ValidatorUtil.strConcat(info, ResManager
							.loadKDString("不存在", "RoleValidator_0", "bos-wf-engine"));
					validationError.setInfo(info1);
					errors.add(validationError);
				} else {
					DynamicObjectCollection roleentrys = roleInfo.getDynamicObjectCollection("roleentry");
					if (roleentrys.size() > 0) {
						for (DynamicObject roleentry : roleentrys) {
							DynamicObject userObject = roleentry
									.getDynamicObject("user");
							DynamicObject alternateuserObjecty = roleentry
									.getDynamicObject("alternateuser");
							// This error names the role by its number. The break stops the scan of
							// this role's remaining entries, so users in later entries are not
							// collected. Users already taken from earlier entries stay in the
							// list.
							if (null == userObject
									 && null == alternateuserObjecty) {
								ValidationError validationError = ValidatorUtil
										.getValidationError(vInfo);
								String info1 = ValidatorUtil.strConcat(
										info,
										"("
												+ ResManager.loadKDString("编码：",
														"RoleValidator_1",
														"bos-wf-engine")
												+ roleInfo.get("number")
												+ ")"
												+ ResManager.loadKDString(
														"里的人员缺失",
														"RoleValidator_2",
														"bos-wf-engine"));
								validationError.setInfo(info1);
								errors.add(validationError);
								break;
							} else if (null != userObject) {
								String userId = userObject.getString("id");
								String userNumber = userObject.getString("number");
								String userName = userObject.getString("name");
								String info1 = ValidatorUtil.strConcat(
										info,
										ResManager.loadKDString("里的人员",
												"RoleValidator_3",
												"bos-wf-engine")
												+ "("
												+ ValidatorUtil.strConcat(userName,
														userNumber) + ")");
								// The text is set just before buildValidationInfo, so each user's
								// data is built from its own message and carries its own name and
								// number.
								keyMap.put("info", info1);
								ValidationInfo validationInfo = ValidatorUtil
										.buildValidationInfo(keyMap);
								userIds.add(ValidatorUtil.getValidationDataByUser(
										"user", userId, validationInfo));
							} 
							if (null != alternateuserObjecty) {
								String userId = alternateuserObjecty.getString("id");
								String userNumber = alternateuserObjecty.getString("number");
								String userName = alternateuserObjecty.getString("name");
								String info1 = ValidatorUtil.strConcat(
										info,
										ResManager.loadKDString("里的人员",
												"RoleValidator_3",
												"bos-wf-engine")
												+ "("
												+ ValidatorUtil.strConcat(userName,
														userNumber) + ")");
								keyMap.put("info", info1);
								ValidationInfo validationInfo = ValidatorUtil
										.buildValidationInfo(keyMap);
								userIds.add(ValidatorUtil.getValidationDataByUser(
										"user", userId, validationInfo));
							}
						}
					} else {
						// The role exists but has no entries, so a "no person details" error is
						// added with the role number.
						ValidationError validationError = ValidatorUtil
								.getValidationError(vInfo);
						String info1 = ValidatorUtil.strConcat(
								info,
								"("
										+ ResManager.loadKDString("编码：",
												"RoleValidator_1",
												"bos-wf-engine")
										+ roleInfo.get("number") + ")"
										+ ResManager.loadKDString("里无人员明细",
												"RoleValidator_4", "bos-wf-engine"));
						validationError.setInfo(info1);
						errors.add(validationError);
						continue;
					}
				}
			}
			// UserValidator runs only when at least one user was collected. Its findings go into
			// the same errors list.
			if (userIds.size() > 0) {
				ValidationDataCollator userValidationDataCollator = new ValidationDataCollator();
				userValidationDataCollator.setUserIds(userIds);
				new UserValidator().validate(userValidationDataCollator, errors);
			}
		}
		
	}
}
