/*
 * Checks an automatic task node in two passes. validate runs the shared base checks and then
 * records a system error when the task names no bill entity. collectValidationDatas queues
 * follow-up checks instead of failing directly: the bound bill, a warning when an audit flow's
 * bill differs from the task's, each configured bill operation and script, and the entry and exit
 * notification messages. Both methods copy kvMap into a local keyMap, so keys they add stay out of
 * the caller's map, while buildObjectInfo still receives the original map.
 */
package kd.bos.workflow.validation.validator.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.MessageSendModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.ValidationInfo;
import kd.bos.workflow.validation.validator.BaseElementValidatorImpl;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

public class AutoTaskValidator extends BaseElementValidatorImpl {
    @Override
    public void validate(FlowElement flowElement, List<ValidationError> result, final Map<String,Object> kvMap){
        super.buildObjectInfo(flowElement,kvMap);

        Map<String,Object> keyMap =  new HashMap<>();
        keyMap.putAll(kvMap);
        // Tagging the copy with systemError gives the base checks and the entity error below the
        // same info type, without leaking that type into kvMap.
        keyMap.put("infoType","systemError");
        super.validateBaseInfo(flowElement,result,keyMap);

        // The cast assumes the element is an AutoTask; any other element type throws
        // ClassCastException here.
        AutoTask autoTask = (AutoTask) flowElement;
        String objType = ResManager.loadKDString("基本信息", "AutoTaskValidator_0", "bos-wf-engine", new Object[0]);
        if (StringUtils.isEmpty(autoTask.getEntityId())){
            ValidationError error = ValidatorUtil.getValidationError(keyMap);
            String info = ResManager.loadKDString("单据不能为空", "AutoTaskValidator_1", "bos-wf-engine", new Object[0]);
            error.setInfo(info);
            error.setObjType(objType);
            result.add(error);
        }
    }

    @Override
    public void collectValidationDatas(kd.bos.workflow.bpmn.model.Process process, FlowElement flowElement, List<ValidationData> validationDatas, Map<String,Object> kvMap){
        super.buildObjectInfo(flowElement,kvMap);

        Map<String,Object> keyMap =  new HashMap<>();
        keyMap.putAll(kvMap);

        AutoTask autoTask = (AutoTask) flowElement;
        String entityId = autoTask.getEntityId();
        // The stored entity id is turned into an entity number, which the bill, consistency and
        // operation checks below all compare against or pass on.
        String entityNumber = MetadataDao.getEntityNumberById(entityId);

        String objType = ResManager.loadKDString("节点信息", "AutoTaskValidator_2", "bos-wf-engine", new Object[0]);
        // No bill check is queued when the number is empty, but the operation checks further down
        // still receive that same empty value.
        if (StringUtils.isNotEmpty(entityNumber)) {
            ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
            String info = ResManager.loadKDString("单据", "AutoTaskValidator_3", "bos-wf-engine", new Object[0])+"("+autoTask.getEntityName()+")";
            validationInfo.setInfo(info);
            validationInfo.setObjType(objType);
            validationDatas.add(ValidatorUtil.getValidationDataByBill("bill",entityNumber,validationInfo));
        }

        // 审批流的有效性校验
        // 单据标识与流程标识一致；校验服务的单据与流程标识一致性
        String flowEntityNumber = (String) keyMap.get("entityNumber");
        BpmnModel bpmnModel = (BpmnModel)keyMap.get("bpmnModel");
        // The consistency check runs only for audit flows with a known flow entity number. For
        // example, flow bill X with task bill Y adds one warning. A task whose id resolves to no
        // number also warns, because equals against null returns false.
        if (bpmnModel != null && ProcessType.AuditFlow.name().equals(bpmnModel.getMainProcess().getProcessType())
                && WfUtils.isNotEmpty(flowEntityNumber)) {

            if (!flowEntityNumber.equals(entityNumber)) {
                ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
                String info = ResManager.loadKDString("单据", "AutoTaskValidator_3", "bos-wf-engine", new Object[0]) + "(" + autoTask.getEntityName() + ")" + ResManager.loadKDString("与流程单据不一致", "AutoTaskValidator_4", "bos-wf-engine", new Object[0]);
                validationInfo.setInfo(info);
                validationInfo.setObjType(objType);
                // The mismatch is queued as a warning, not an error, under the condrule kind.
                validationInfo.setInfoType("warning");
                validationDatas.add(ValidatorUtil.getValidationDataByCondRule("condrule", validationInfo));
            }

        }

        List<String> extItfs = autoTask.getExtItf();
        if (extItfs != null && extItfs.size()>0){
            for (String extItf:extItfs){
                // Each list entry is a JSON string holding a type and a value object; entries
                // whose type is neither operation nor script are skipped.
                JSONObject extItfObject = (JSONObject) JSONObject.parse(extItf);
                String type = extItfObject.getString("type");
                if ("operation".equals(type)){
                    JSONObject value = extItfObject.getJSONObject("value");
                    // An operation entry may carry a forward and a withdraw operation. Each
                    // non-blank one queues its own bill operation check, labelled with its
                    // matching _name field.
                    String operation = value.getString("forward");
                    String reOperation = value.getString("withdraw");
                    if (StringUtils.isNotBlank(operation)){
                        ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
                        String info = ResManager.loadKDString("服务信息 操作 ", "AutoTaskValidator_5", "bos-wf-engine", new Object[0]) + value.getString("forward_name");
                        validationInfo.setInfo(info);
                        validationInfo.setObjType(objType);
                        validationDatas.add(ValidatorUtil.getValidationDataByBillOperation("billoperation",entityNumber,operation,validationInfo));
                    }
                    if (StringUtils.isNotBlank(reOperation)){
                        ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
                        String info = ResManager.loadKDString("服务信息 操作 ", "AutoTaskValidator_5", "bos-wf-engine", new Object[0]) + value.getString("withdraw_name");
                        validationInfo.setInfo(info);
                        validationInfo.setObjType(objType);
                        validationDatas.add(ValidatorUtil.getValidationDataByBillOperation("billoperation",entityNumber,reOperation,validationInfo));
                    }

                } else if ("script".equals(type)) {
                    JSONObject value = extItfObject.getJSONObject("value");
                    // Script entries queue a script check keyed by the script number alone,
                    // independent of the bill.
                    String scriptNumber = value.getString("number");
                    if (StringUtils.isNotBlank(scriptNumber)){
                        ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
                        String info = ResManager.loadKDString("服务信息 脚本", "AutoTaskValidator_6", "bos-wf-engine", new Object[0])+"("+scriptNumber+")";
                        validationInfo.setInfo(info);
                        validationInfo.setObjType(objType);
                        validationDatas.add(ValidatorUtil.getValidationDataByKSScript("ks",scriptNumber,validationInfo));
                    }
                }
            }
        }

        List<MessageSendModel> inMsg = autoTask.getInMsg();

        // objType and info enter keyMap only now, after every buildValidationInfo call above, so
        // those earlier entries are unaffected; objType then serves both message calls.
        keyMap.put("objType",ResManager.loadKDString("消息通知", "AutoTaskValidator_7", "bos-wf-engine", new Object[0]));
        keyMap.put("info",ResManager.loadKDString("进入节点时消息 ", "AutoTaskValidator_8", "bos-wf-engine", new Object[0]));

        ValidatorUtil.collectValidationDatasFromMessageSendModel(process,inMsg,validationDatas, keyMap);

        List<MessageSendModel> outMsg = autoTask.getOutMsg();

        // Overwriting info before the second call relabels the exit messages, so this put must
        // stay between the two collect calls.
        keyMap.put("info",ResManager.loadKDString("离开节点时消息 ", "AutoTaskValidator_9", "bos-wf-engine", new Object[0]));
        ValidatorUtil.collectValidationDatasFromMessageSendModel(process,outMsg,validationDatas, keyMap);

    }
}
