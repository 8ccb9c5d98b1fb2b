/*
 * Validates an image-upload user task node. It runs the base element checks with "systemError" as
 * the default severity, then checks the node's bill entity. An error is reported if the node has
 * no entity or if its entity differs from the process's entity number in the key map.
 * collectValidationDatas is empty, so this node contributes no validation data to later passes.
 */
package kd.bos.workflow.validation.validator.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.validator.BaseElementValidatorImpl;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

/**
 * @description:影像上传节点校验器
 */
public class SSCImageUploadValidator extends BaseElementValidatorImpl{

    @Override
    public void validate(FlowElement flowElement, List<ValidationError> errors, Map<String, Object> keyMapIn) {
        // buildObjectInfo receives the caller's map before it is copied, so anything it adds is in
        // the local copy.
        super.buildObjectInfo(flowElement, keyMapIn);
        Map<String, Object> keyMap = new HashMap<>();
        keyMap.putAll(keyMapIn);
        keyMap.put("infoType", "systemError");
        super.validateBaseInfo(flowElement, errors, keyMap);
        UserTask task = (UserTask) flowElement;
        String category = ResManager.loadKDString("基本信息", "AuditTaskValidator_2", "bos-wf-engine");
        String entityNumber = task.getEntityNumber();
        if (WfUtils.isEmpty(entityNumber)) {
            ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
            String info = ResManager.loadKDString("单据不能为空", "AuditTaskValidator_3", "bos-wf-engine");
            validationError.setInfo(info);
            validationError.setObjType(category);
            errors.add(validationError);
        }else if(!entityNumber.equals((String) keyMap.get("entityNumber"))){
            // The entity name is formatted into the default text before it is passed to
            // ResManager.
            String info = ResManager.loadKDString(String.format("单据(%s)与流程单据不一致", task.getEntityName()), "SSCImageUploadValidator_1", "bos-wf-engine");
            ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
            validationError.setInfo(info);
            validationError.setObjType(category);
            errors.add(validationError);
        }
    }

    @Override
    public void collectValidationDatas(kd.bos.workflow.bpmn.model.Process process, FlowElement flowElement, List<ValidationData> validationDatas, Map<String, Object> keyMap) {

    }

}
