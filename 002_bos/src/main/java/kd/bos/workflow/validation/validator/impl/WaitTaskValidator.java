/*
 * Checks wait-task elements of a process in two passes. validate runs only the base element
 * checks, with system error as the default info type. collectValidationDatas queues items for
 * later data checks. These cover the bill entity the task points at, a warning when an audit
 * flow's task uses another bill than the process, the timing condition rules, and the entry and
 * leave messages. Both passes work on a copy of the caller's key map. In the collection pass,
 * later steps reuse the values earlier steps put in that copy.
 */
package kd.bos.workflow.validation.validator.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.MessageSendModel;
import kd.bos.workflow.bpmn.model.TimingModel;
import kd.bos.workflow.bpmn.model.WaitTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.ValidationInfo;
import kd.bos.workflow.validation.validator.BaseElementValidatorImpl;
import kd.bos.workflow.validation.validator.util.ValidatorConstants;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

/**
 * WaitTask流程元素的数据校验与规则校验
 */
public class WaitTaskValidator extends BaseElementValidatorImpl {


    @Override
    public void validate(FlowElement flowElement, List<ValidationError> errors, Map<String, Object> keyMapIn) {
        // buildObjectInfo runs on the caller's map before the copy is taken, so whatever it adds
        // there is carried into the local map.
        super.buildObjectInfo(flowElement, keyMapIn);
        // Changes below go only into this copy, so one element's info type or object type never
        // leaks into the caller's map for the next element.
        Map<String, Object> keyMap = new HashMap<>();
        keyMap.putAll(keyMapIn);
        keyMap.put(ValidatorConstants.KEY_INFOTYPE, ValidatorConstants.INFO_TYPE_SE);//默认是系统异常
        super.validateBaseInfo(flowElement, errors, keyMap);
    }

    @Override
    public void collectValidationDatas(kd.bos.workflow.bpmn.model.Process process, FlowElement flowElement,
                                       List<ValidationData> validationDatas, Map<String, Object> keyMapIn) {
        super.buildObjectInfo(flowElement, keyMapIn);
        Map<String, Object> keyMap = new HashMap<>();
        keyMap.putAll(keyMapIn);
        WaitTask waitTask = (WaitTask) flowElement;
        String entityId = waitTask.getEntityId();
        // The task stores an entity id, and this resolves it to the entity number that the bill
        // check and the comparison below expect.
        String entityNumber = MetadataDao.getEntityNumberById(entityId);//单据的实体标识（不是ID值）
        String objType = ResManager.loadKDString("节点信息", "WaitTaskValidator_0", "bos-wf-engine");
        // A bill item is queued only when the number resolves; otherwise no bill check is added
        // for this task.
        if (StringUtils.isNotEmpty(entityNumber)) {//检查实体是否存在
            ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
            String info = ResManager.loadKDString("单据", "WaitTaskValidator_1", "bos-wf-engine") +
                    "(" + waitTask.getEntityName() + ")";
            validationInfo.setInfo(info);
            validationInfo.setObjType(objType);
            validationDatas.add(ValidatorUtil.getValidationDataByBill("bill", entityNumber, validationInfo));
        }
        BpmnModel bpmnModel = (BpmnModel) keyMap.get(ValidatorConstants.BPMNMODEL);
        String entraBill = (String) keyMap.get(ValidatorConstants.ENTITYNUMBER);//流程单据的实体标识（不是ID值）
        // The warning needs an audit flow and a non-empty process bill that differs from the
        // task's bill. For example, process bill "a" and task bill "b" give the warning. An
        // unresolved task bill (null) also differs, so it gives the warning too.
        if (bpmnModel != null && ProcessType.AuditFlow.name().equals(bpmnModel.getMainProcess().getProcessType())
                && WfUtils.isNotEmpty(entraBill)
                && !entraBill.equals(entityNumber)) {
            ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
            String info = ResManager.loadKDString("单据", "WaitTaskValidator_1", "bos-wf-engine") +
                    "(" + waitTask.getEntityName() + ")" +
                    ResManager.loadKDString("与流程单据不一致", "WaitTaskValidator_2", "bos-wf-engine");
            validationInfo.setInfo(info);
            validationInfo.setObjType(objType);
            // A bill mismatch is reported as a warning, not as an error.
            validationInfo.setInfoType(ValidatorConstants.INFO_TYPE_W);//警告
            validationDatas.add(ValidatorUtil.getValidationDataByCondRule("condrule", validationInfo));
        }
        TimingModel timingModel = waitTask.getTimingModel();
        // Condition rules are collected only when the task has both a timing model and a condition
        // on it.
        if (null != timingModel && null != timingModel.getCondition()) {
            ConditionalRuleEntity condRule = timingModel.getCondition();
            // These entries stay in the map. The rule type set here is still present when the
            // message models are collected below.
            keyMap.put(ValidatorConstants.KEY_OBJTYPE, ResManager.loadKDString("节点信息", "WaitTaskValidator_0", "bos-wf-engine"));
            keyMap.put(ValidatorConstants.KEY_INFO, ResManager.loadKDString("定时设置 条件规则 ", "WaitTaskValidator_3", "bos-wf-engine"));
            keyMap.put(ValidatorConstants.RULETYPE, condRule.getType());
            ValidatorUtil.collectValidationDatasFromConditionRules(process, condRule.getEntryentity(),
                    validationDatas, keyMap);
        }
        List<MessageSendModel> inMsg = waitTask.getInMsg();
        // The object type is set once for both message lists; only the info text changes between
        // entry and leave messages.
        keyMap.put(ValidatorConstants.KEY_OBJTYPE, ResManager.loadKDString("消息通知", "WaitTaskValidator_4", "bos-wf-engine"));
        keyMap.put(ValidatorConstants.KEY_INFO, ResManager.loadKDString("进入节点时消息 ", "WaitTaskValidator_5", "bos-wf-engine"));
        ValidatorUtil.collectValidationDatasFromMessageSendModel(process, inMsg, validationDatas, keyMap);
        List<MessageSendModel> outMsg = waitTask.getOutMsg();
        keyMap.put(ValidatorConstants.KEY_INFO, ResManager.loadKDString("离开节点时消息 ", "WaitTaskValidator_6", "bos-wf-engine"));
        ValidatorUtil.collectValidationDatasFromMessageSendModel(process, outMsg, validationDatas, keyMap);
    }
}
