/*
 * Checks the user ids gathered for a process against the bos_user table. It adds an error for each
 * id that has no row, and a warning for each user whose enable flag is false. One query covers all
 * distinct ids, and the results are indexed by id string. The original list is then walked, so
 * every ValidationData, duplicates included, gets its own message built from its ValidationInfo.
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
import kd.bos.workflow.validation.validator.util.ValidatorConstants;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

/**
 * 校验人员。
 *
 */
public class UserValidator extends DataValidatorImpl {

    @Override
    public void validate(ValidationDataCollator validationDataCollator,
                         List<ValidationError> errors) {
        List<ValidationData> validationDatas = validationDataCollator.getUserIds();
        // An empty or null list returns before any query is built, so no in-filter with an empty
        // set is ever issued.
        if (validationDatas == null || validationDatas.size() <= 0) {
            return;
        }
        Set<Long> userIds = new HashSet<>(validationDatas.size());
        for (ValidationData validationData : validationDatas) {
            // The set drops repeated ids so each user is queried once. A non-numeric id makes
            // parseLong throw a NumberFormatException, which aborts the whole check.
            userIds.add(Long.parseLong(validationData.getUserId()));
        }
        String selectFields = "id,enable,name";
        QFilter idFilter = new QFilter("id", "in", userIds);
        QFilter[] filters = {idFilter};
        DynamicObjectCollection userObjects = QueryServiceHelper.query("bos_user", selectFields, filters);
        Map<String, DynamicObject> userInfos = new HashMap<>();
        if (userObjects.size() > 0) {
            for (DynamicObject userObject : userObjects) {
                // The map is keyed by the id as a string so it can be looked up directly with
                // getUserId() in the loop below.
                userInfos.put(userObject.getString("id"), userObject);
            }
        }
        for (ValidationData validationData : validationDatas) {
            String userId = validationData.getUserId();
            DynamicObject userInfo = userInfos.get(userId);
            ValidationInfo vInfo = validationData.getValidationInfo();
            String info = vInfo.getInfo();
            // No matching row means the user is missing. The error keeps the info type that
            // getValidationError gives it, and the text is the original info plus "不存在".
            if (userInfo == null) {
                ValidationError validationError = ValidatorUtil.getValidationError(vInfo);
                String info1 = ValidatorUtil.strConcat(info,
                        ResManager.loadKDString("不存在", "UserValidator_0", "bos-wf-engine"));
                validationError.setInfo(info1);
                errors.add(validationError);
            } else {
                Boolean enable = userInfo.getBoolean("enable");
                // A found but disabled user is reported with the warning type rather than as an
                // error.
                if (!enable) {
                    ValidationError validationError = ValidatorUtil.getValidationError(vInfo);
                    String info1 = ValidatorUtil.strConcat(info, ResManager.loadKDString("未启用", "UserValidator_1", "bos-wf-engine"));
                    validationError.setInfo(info1);
                    validationError.setInfoType(ValidatorConstants.INFO_TYPE_W);
                    errors.add(validationError);
                }
            }
        }
    }
}
