/*
 * Turns every rule the collator holds into an error, one for one. No condition is evaluated here;
 * each error is built from the rule's own ValidationInfo.
 */
package kd.bos.workflow.validation.validator.impl;

import java.util.List;

import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationDataCollator;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.ValidationInfo;
import kd.bos.workflow.validation.validator.DataValidatorImpl;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

public class ConditionalRuleValidator extends DataValidatorImpl {

    @Override
    public void validate(ValidationDataCollator validationDataCollator, List<ValidationError> errors) {
        List<ValidationData> validationDatas = validationDataCollator.getRules();
        // A null or empty rule list adds no errors.
        if(null != validationDatas && validationDatas.size() > 0) {
            for(ValidationData data : validationDatas) {
                ValidationInfo vInfo = data.getValidationInfo();
                ValidationError validationError = ValidatorUtil.getValidationError(vInfo);
                errors.add(validationError);
            }
        }
    }


}
