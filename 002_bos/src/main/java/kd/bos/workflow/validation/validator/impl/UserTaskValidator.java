/*
 * Checks a workflow user-task node in two passes. validate appends a ValidationError at once for
 * settings that are missing or inconsistent inside the node itself: the bill, the PC and mobile
 * processing pages by end type, participant operations, next-person assignment, the circulate
 * trigger and duplicate participant-calculation plugins. collectValidationDatas instead gathers
 * ValidationData records that point at bills, operations, pages, condition rules, messages,
 * listeners and scripts, for existence checks made later through ValidatorUtil. The collect
 * helpers all write their labels into one shared keyMap, so each helper sets objType and info just
 * before the ValidatorUtil call that reads them.
 */
package kd.bos.workflow.validation.validator.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.bpmn.converter.util.CollectionUtils;
import kd.bos.workflow.bpmn.model.ActivitiListener;
import kd.bos.workflow.bpmn.model.AllowNextPersonSetting;
import kd.bos.workflow.bpmn.model.AllowNextPersonSettingModel;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.CirculateModel;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.MessageSendModel;
import kd.bos.workflow.bpmn.model.ParticipatantModel;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.ValidationInfo;
import kd.bos.workflow.validation.validator.BaseElementValidatorImpl;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

/**
 * Validator for UserTask elements; the key map passed in carries context such as the process bill
 * number under entityNumber and the BpmnModel under bpmnModel.
 */
public class UserTaskValidator extends BaseElementValidatorImpl {

	/**
	 * Runs the base checks first, then the participant-calculation plugin count, then the
	 * user-task field checks; every problem is appended to errors rather than thrown.
	 */
	@Override
	public void validate(FlowElement flowElement, List<ValidationError> errors, Map<String,Object> keyMapIn) {
		// Called on the incoming map before the copy, so whatever it fills in there is carried
		// into keyMap.
		super.buildObjectInfo(flowElement, keyMapIn);
		// Works on a copy so that setting infoType here leaves the caller's map unchanged; errors
		// built from it are systemError unless a branch overrides the type.
		Map<String,Object> keyMap = new HashMap<>();
		keyMap.putAll(keyMapIn);
		keyMap.put("infoType", "systemError");
		super.validateBaseInfo(flowElement, errors, keyMap);
		validateCalculateParticipant(flowElement,errors, keyMap);
		UserTask userTask = (UserTask) flowElement;
		String objType = ResManager.loadKDString("基本信息", "UserTaskValidator_0", "bos-wf-engine", new Object[0]);
		// The bill and the PC processing page are required whatever the end type, each failing
		// under the basic information object type.
		if(StringUtils.isEmpty(userTask.getEntityNumber())) {
			ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
			String info = ResManager.loadKDString("单据不能为空", "UserTaskValidator_1", "bos-wf-engine", new Object[0]);
			validationError.setInfo(info);
			validationError.setObjType(objType);
			errors.add(validationError);
		}
		if(StringUtils.isEmpty(userTask.getProcessingPage())) {
			ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
			String info = ResManager.loadKDString("PC端审批处理页面不能为空", "UserTaskValidator_2", "bos-wf-engine", new Object[0]);
			validationError.setInfo(info);
			validationError.setObjType(objType);
			errors.add(validationError);
		}
		// The end type drives the mobile page rule: with "all" a missing mobile page is only a
		// warning, with "mobile" it is an error, and any other value skips both checks.
		String endType = userTask.getEndType();
		//如果endType是全端且没配移动端页面，则对提醒告警
		if("all".equals(endType) && StringUtils.isEmpty(userTask.getProcessingMobilePage())) {
			ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
			String info = ResManager.loadKDString("移动端审批处理页面为空", "UserTaskValidator_3", "bos-wf-engine", new Object[0]);
			validationError.setInfo(info);
			validationError.setObjType(objType);
			validationError.setInfoType("warning");
			errors.add(validationError);
		}
		//如果endType是移动端则必须配处理路径
		if("mobile".equals(endType) && StringUtils.isEmpty(userTask.getProcessingMobilePage())) {
			ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
			String info = ResManager.loadKDString("移动端审批处理页面不能为空", "UserTaskValidator_4", "bos-wf-engine", new Object[0]);
			validationError.setInfo(info);
			validationError.setObjType(objType);
			errors.add(validationError);
		}
		//校验参与人可选择的操作
		if(StringUtils.isEmpty(userTask.getOperationStr())) {
			ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
			String objType1 = ResManager.loadKDString("参与人", "UserTaskValidator_5", "bos-wf-engine", new Object[0]);
			String info = ResManager.loadKDString("参与人可选择的操作不能为空", "UserTaskValidator_6", "bos-wf-engine", new Object[0]);
			validationError.setInfo(info);
			validationError.setObjType(objType1);
			errors.add(validationError);
		}
        //后续处理人
		AllowNextPersonSettingModel allowNextPersonSettingModel = userTask.getAllowNextPersonSettingModel();
		// The next-node value is required only when the setting is active and its scene is
		// "assign"; a blank or whitespace-only value gives an error.
		if (allowNextPersonSettingModel != null && allowNextPersonSettingModel.isAllowNextPersonWhenMatch()) {
            AllowNextPersonSetting allowNextPersonSetting = allowNextPersonSettingModel.getAllowNextPersonSetting();
            if (allowNextPersonSetting != null) {
                String personScene = allowNextPersonSetting.getAllowNextPersonScene();
                if ("assign".equals(personScene)) {
                    String nextNodeAssignValue = allowNextPersonSetting.getSceneNextNodeAssignValue();
                    if (StringUtils.isBlank(nextNodeAssignValue)) {
                        ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
                        String info = ResManager.loadKDString("后续节点不能为空", "MainProcessValidator_24", "bos-wf-engine", new Object[0]);
                        validationError.setInfo(info);
                        validationError.setObjType(ResManager.loadKDString("指定参与人", "UserTaskValidator_51", "bos-wf-engine", new Object[0]));
                        validationError.setInfoType("error");

                        errors.add(validationError);
                    }
                }
            }
        }
		List<DecisionOption> decisionOptions = userTask.getDecisionOptions();
		CirculateModel circulateModel = userTask.getCirculateModel();
		// A circulate trigger of "start" or "end" is accepted as it is; any other trigger must
		// equal the number of one of the node's decision options. Example: trigger "reject" with
		// options numbered "consent" and "reject" passes, while trigger "back" raises a warning.
		// With no decision options the check is skipped.
		if(circulateModel != null && circulateModel.getCirculate() != null && circulateModel.isCirculateWhenMatch()) {
			String trigger = circulateModel.getCirculate().getTrigger();
			if(trigger!=null && CollectionUtils.isNotEmpty(decisionOptions) && !"start".equals(trigger) && !"end".equals(trigger)) {
				Boolean flag = Boolean.FALSE;
				for(DecisionOption option : decisionOptions) {
					String optionNumber = option.getNumber();
					if(trigger.equals(optionNumber)) {
						flag=true;
						break;
					}
				}
				if(! flag) {
					ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
					validationError.setInfo(ResManager.loadKDString("自动传阅的触发时机不能为空", "UserTaskValidator_24", "bos-wf-engine", new Object[0]));
					validationError.setObjType(ResManager.loadKDString("节点控制", "AuditTaskValidator_10", "bos-wf-engine", new Object[0]));
					validationError.setInfoType("warning");
					errors.add(validationError);
				}
			}
		}
	}

	/**
	 * Gathers references for later existence checks instead of reporting errors; nothing is
	 * collected when the node has no bill number, a case validate already reports.
	 */
	@Override
	public void collectValidationDatas(Process process, FlowElement flowElement, List<ValidationData> validationDatas, Map<String,Object> keyMapIn) {
		super.buildObjectInfo(flowElement, keyMapIn);
		// Copied so that the objType, info and ruleType written by this method and its helpers
		// stay out of the caller's map.
		Map<String,Object> keyMap = new HashMap<>();
		keyMap.putAll(keyMapIn);
		UserTask userTask = (UserTask) flowElement;
		if(StringUtils.isEmpty(userTask.getEntityNumber())) {
			return;
		}
		//采集参与人信息
		ParticipatantModel participantModel = userTask.getParticipant();
		if(null != participantModel) {
			List<ParticipantModelEntityImpl> participant = participantModel.getParticipant();
			// Set before buildValidationInfo and the participant collection read keyMap;
			// collectMsgInfo later overwrites it.
			keyMap.put("objType", ResManager.loadKDString("参与人", "UserTaskValidator_5", "bos-wf-engine", new Object[0]));
			ValidatorUtil.collectValidationDatasFromParticipant(process,participant, validationDatas, keyMap);
			//扩展属性
			String expressionExtResult = ValidatorUtil.checkoutExpressionExt(participantModel.isDisplaySetting(), participantModel.getDisplayInfo());
			if(WfUtils.isNotEmpty(expressionExtResult)) {
				ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
				String info =  ResManager.loadKDString("对象扩展属性 ", "UserTaskValidator_7", "bos-wf-engine", new Object[0]) +
						expressionExtResult + ResManager.loadKDString("不存在", "UserTaskValidator_8", "bos-wf-engine", new Object[0]);
				String objType = ResManager.loadKDString("参与人", "UserTaskValidator_5", "bos-wf-engine", new Object[0]);
				validationInfo.setInfo(info);
				validationInfo.setObjType(objType);
				validationDatas.add(ValidatorUtil.getValidationDataByCondRule("condrule", validationInfo));
			}

		}
		//校验参与人可选择操作是否合法
		String operationStr = userTask.getOperationStr();
		if(StringUtils.isNotEmpty(operationStr)) {
			// Each comma-separated operation number becomes its own billoperation record against
			// the node's bill. For "consent,reject" two records are added, each labelled with the
			// matching decision option name, or with nothing after the label if no option matches.
			String [] operations = operationStr.split(",");
			for(String operation : operations) {
				String operationName = getOperationName(operation, userTask);
				ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
				 String objType = ResManager.loadKDString("参与人", "UserTaskValidator_5", "bos-wf-engine", new Object[0]);
				 String info = ResManager.loadKDString("参与人可选择的操作 ", "UserTaskValidator_9", "bos-wf-engine", new Object[0]) + operationName;
				 validationInfo.setInfo(info);
				 validationInfo.setObjType(objType);
				 validationDatas.add(ValidatorUtil.getValidationDataByBillOperation("billoperation", userTask.getEntityNumber(), operation, validationInfo));
			}
		}
		String objType = ResManager.loadKDString("基本信息", "UserTaskValidator_0", "bos-wf-engine", new Object[0]);
		if(StringUtils.isNotEmpty(userTask.getEntityNumber())) {
			ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
			String info = ResManager.loadKDString("单据", "UserTaskValidator_10", "bos-wf-engine", new Object[0]) + "(" + userTask.getEntityName() +")";
			validationInfo.setInfo(info);
			validationInfo.setObjType(objType);
			validationDatas.add(ValidatorUtil.getValidationDataByBill("bill", userTask.getEntityNumber(), validationInfo));
		}
		//审批流中，用户任务单据与流程单据不一致时给提示
		String entraBill = (String)keyMap.get("entityNumber");
		BpmnModel bpmnModel = (BpmnModel)keyMap.get("bpmnModel");
		if(bpmnModel != null && ProcessType.AuditFlow.name().equals(bpmnModel.getMainProcess().getProcessType())) {
			if(WfUtils.isNotEmpty(entraBill) && !entraBill.equals(userTask.getEntityNumber())) {
				ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
				String info = ResManager.loadKDString("单据", "UserTaskValidator_10", "bos-wf-engine", new Object[0]) 
						+ "(" + userTask.getEntityName() +")" + ResManager.loadKDString("与流程单据不一致", "UserTaskValidator_11", "bos-wf-engine", new Object[0]);
				validationInfo.setInfo(info);
				validationInfo.setObjType(objType);
				validationInfo.setInfoType("warning");
				validationDatas.add(ValidatorUtil.getValidationDataByCondRule("condrule", validationInfo));
			}
		}
		
		String processingPage = userTask.getProcessingPage();
		if(StringUtils.isNotEmpty(processingPage)) {
			ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
			String info = ResManager.loadKDString("PC端审批处理页面 ", "UserTaskValidator_12", "bos-wf-engine", new Object[0]);
			validationInfo.setInfo(info);
			validationInfo.setObjType(objType);
			validationDatas.add(ValidatorUtil.getValidationDataByBill("bill", processingPage, validationInfo));
		}
		String endType = userTask.getEndType();
		String processingMobilePage = userTask.getProcessingMobilePage();
		// Only a mobile page that is set is collected here; the empty case is reported by
		// validate.
		if("all".equals(endType) || "mobile".equals(endType)) {
			//如果结束端是移动端，则必须指定有效的移动端处理页面
			String infoType = (String)keyMap.get("infoType");
            //如果结束端是全端，移动端处理页面的问题只当警告
            if("all".equals(endType)){
                infoType = "warning";
            }
			if(StringUtils.isNotEmpty(processingMobilePage)) {
				ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
				String info = ResManager.loadKDString("移动端审批处理页面 ", "UserTaskValidator_13", "bos-wf-engine", new Object[0]);
				validationInfo.setInfo(info);
				validationInfo.setObjType(objType);
				validationInfo.setInfoType(infoType);
				validationDatas.add(ValidatorUtil.getValidationDataByBill("bill", processingMobilePage, validationInfo));
			}
		}
		//采集消息通知
		collectMsgInfo(process,validationDatas,keyMap,userTask);
		//采集跳过规则
		collectSkipRuleInfo(process,validationDatas,keyMap,userTask);
		//采集自动传阅
		collectCirculateInfo(process,validationDatas,keyMap,userTask);
		//采集插件
		collectPluginInfo(validationDatas,keyMap,userTask);
	}

	/**
	 * 自动传阅
	 */
	protected void collectCirculateInfo(Process process, List<ValidationData> validationDatas, Map<String, Object> keyMap, UserTask userTask) {
		// Returns unless circulation is active and has a participant list. Otherwise the
		// conditional rule of each participant that has one is collected, so keyMap's labels are
		// rewritten once per such participant.
		CirculateModel circulateModel = userTask.getCirculateModel();
		if(null == circulateModel ||  (! circulateModel.isCirculateWhenMatch())|| null == circulateModel.getCirculate() || null == circulateModel.getCirculate().getParticipant()) {
			return;
		}
		List<ParticipantModelEntityImpl> participantList = circulateModel.getCirculate().getParticipant(); 
		if(CollectionUtils.isNotEmpty(participantList)) {
			for(ParticipantModelEntityImpl p : participantList) {
				ConditionalRuleEntity condRule = p.getCondrule();
				if(null != condRule) {
					keyMap.put("objType", ResManager.loadKDString("节点控制", "UserTaskValidator_17", "bos-wf-engine", new Object[0]));
					// The circulation name configured in WfConfigurationUtil fills the %s slot of
					// the localized label.
					keyMap.put("info", String.format(ResManager.loadKDString("自动%s 条件规则  ", "UserTaskValidator_19", "bos-wf-engine", new Object[0]),WfConfigurationUtil.getCirculationName()));
					keyMap.put("ruleType", condRule.getType());
					ValidatorUtil.collectValidationDatasFromConditionRules(process, condRule.getEntryentity(),validationDatas, keyMap);
				}
			}
		}
		
	}

	/**
	 * 跳过规则（跳过条件）
	 * @param process
	 * @param validationDatas
	 * @param keyMap
	 * @param userTask
	 */
	protected void collectSkipRuleInfo(Process process, List<ValidationData> validationDatas, Map<String, Object> keyMap, UserTask userTask) {
		// A null skip condition means no skip rule is configured and nothing is collected;
		// ruleType is copied from the rule so the condition-rule collector can read it from
		// keyMap.
		ConditionalRuleEntity conditionalRule = userTask.getSkipCondition();
		if(null != conditionalRule) {
			keyMap.put("objType", ResManager.loadKDString("节点控制", "UserTaskValidator_17", "bos-wf-engine", new Object[0]));
			keyMap.put("info", ResManager.loadKDString("跳过条件 ", "UserTaskValidator_18", "bos-wf-engine", new Object[0]));
			keyMap.put("ruleType", conditionalRule.getType());
			ValidatorUtil.collectValidationDatasFromConditionRules(process, conditionalRule.getEntryentity(),validationDatas, keyMap);
		}
	}

	/**
	 * 插件
	 * @param validationDatas
	 * @param keyMap
	 * @param userTask
	 */
	protected void collectPluginInfo(List<ValidationData> validationDatas, Map<String, Object> keyMap, UserTask userTask) {
		// 进入(离开)时的插件
		List<ActivitiListener> executionListeners = userTask.getExecutionListeners();
		// objType is set once and shared by both listener lists; only info changes between the two
		// calls.
		keyMap.put("objType", ResManager.loadKDString("插件", "UserTaskValidator_20", "bos-wf-engine", new Object[0]));
		keyMap.put("info", ResManager.loadKDString("进入(离开)节点时执行 ", "UserTaskValidator_21", "bos-wf-engine", new Object[0]));
		ValidatorUtil.collectValidationDatasFromActivitiListener(executionListeners, validationDatas, userTask.getEntityNumber(), keyMap);
		// 办理时的插件
		List<ActivitiListener> taskListeners = userTask.getTaskListeners();
		keyMap.put("info", ResManager.loadKDString("任务处理时执行 ", "UserTaskValidator_22", "bos-wf-engine", new Object[0]));
		ValidatorUtil.collectValidationDatasFromActivitiListener(taskListeners, validationDatas, userTask.getEntityNumber(), keyMap);
		// 节点记录格式化
		String flowRecordFormatter = userTask.getFlowRecordFormatter();
		// The formatter is a JSON string, and only type "script" adds a record: a ks script entry
		// keyed by value.number. Example: {"type":"script","value":{"number":"fmt01"}} collects
		// script fmt01, shown as the formatter label followed by (fmt01).
		if ( StringUtils.isNotEmpty(flowRecordFormatter) ) {
		    JSONObject flowRecordFormat = (JSONObject)JSONObject.parse(flowRecordFormatter);
	        String type = flowRecordFormat.getString("type");
	        if ("script".equals(type)) {
	            JSONObject value = flowRecordFormat.getJSONObject("value");
	            ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
	            String objType = ResManager.loadKDString("插件", "UserTaskValidator_20", "bos-wf-engine", new Object[0]);
	            String info = ResManager.loadKDString("节点记录格式化插件 ", "UserTaskValidator_23", "bos-wf-engine", new Object[0]) + "(" + value.getString("number") + ")";
	            validationInfo.setInfo(info);
	            validationInfo.setObjType(objType);
	            validationDatas.add(ValidatorUtil.getValidationDataByKSScript("ks", value.getString("number"), validationInfo));
	        }
		}
	}

	/**
	 * 消息通知
	 * @param process
	 * @param validationDatas
	 * @param keyMap
	 * @param userTask
	 */
	protected void collectMsgInfo(Process process, List<ValidationData> validationDatas, Map<String, Object> keyMap, UserTask userTask) {
		// Entry messages are collected before exit messages, each pass under its own info label
		// but the same objType.
		List<MessageSendModel> inMsg = userTask.getInMsg();
		keyMap.put("objType", ResManager.loadKDString("消息通知", "UserTaskValidator_14", "bos-wf-engine", new Object[0]));
		keyMap.put("info", ResManager.loadKDString("进入节点时消息 ", "UserTaskValidator_15", "bos-wf-engine", new Object[0]));
		ValidatorUtil.collectValidationDatasFromMessageSendModel(process, inMsg, validationDatas, keyMap);
		List<MessageSendModel> outMsg = userTask.getOutMsg();
		keyMap.put("info", ResManager.loadKDString("离开节点时消息 ", "UserTaskValidator_16", "bos-wf-engine", new Object[0]));
		ValidatorUtil.collectValidationDatasFromMessageSendModel(process, outMsg, validationDatas, keyMap);
	
	}
	/**
	 * 获取操作名称
	 * @param operation
	 * @param userTask
	 * @return 操作名称，找不到时为空串
	 */
	private String getOperationName(String operation, UserTask userTask) {
		// Returns the name of the first decision option whose number equals operation; a null
		// operation, no options or no match all give the empty string.
		String operationName = "";
		List<DecisionOption> decisionOptions = userTask.getDecisionOptions();
		if(CollectionUtils.isNotEmpty(decisionOptions)) {
			for(DecisionOption decisionOption:decisionOptions) {
				if(operation != null && operation.equals(decisionOption.getNumber())) {
					operationName = decisionOption.getName();
					break;
				}
			}
		}
		return operationName;
	}

	
	/**
	 * 时机为参与人计算的插件只能有一个
	 * @param flowElement
	 * @param errors
	 * @param keyMap
	 */
	protected void validateCalculateParticipant(FlowElement flowElement,List<ValidationError> errors, Map<String, Object> keyMap) {
		// Counts execution listeners whose operation is calculate_participant; two or more produce
		// a single error, so three such listeners still add only one error.
		List<ActivitiListener> executionListeners = flowElement.getExecutionListeners();
		if (WfUtils.isNotEmptyForCollection(executionListeners)) {
			int num = 0;
			for (ActivitiListener executionListener : executionListeners) {
				if ("calculate_participant".equals(executionListener.getOperation())) {
					num++;
				}
			}
			if (num > 1) {
				ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
				String objType = ResManager.loadKDString("插件", "UserTaskValidator_20", "bos-wf-engine", new Object[0]);
				String info = ResManager.loadKDString("时机为参与人算时的插件/Ks脚本只能有一个",
						"UserTaskValidator_3", "bos-wf-engine", new Object[0]);
				validationError.setInfo(info);
				validationError.setObjType(objType);
				validationError.setInfoType("error");
				errors.add(validationError);
			}
		}
	}
}
