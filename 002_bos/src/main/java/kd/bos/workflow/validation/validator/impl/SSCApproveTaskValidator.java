/*
 * Validates a shared-service approval node, which is handled as an AuditTask, in two passes.
 * validate checks the node on its own: base info, the node's bill entity against the process's
 * entity, each decision option's audit type, reject options with no selectable nodes, an empty
 * decision-operation string, and the automatic circulate trigger. collectValidationDatas checks
 * each reject target against the process. A target that does not exist, or that is not one of the
 * node's computed reject nodes, is emitted as condition-rule validation data instead of a direct
 * error. Both passes read the process context, such as the process entity number and the BPMN
 * model, from the key map.
 */
package kd.bos.workflow.validation.validator.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.converter.util.CollectionUtils;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.CirculateModel;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.SelectNodesModel;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.ValidationInfo;
import kd.bos.workflow.validation.validator.BaseElementValidatorImpl;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

public class SSCApproveTaskValidator extends BaseElementValidatorImpl{

	/**
	 * The logger is used only when the reject nodes cannot be computed in collectValidationDatas.
	 */
	private final Log logger = LogFactory.getLog(getClass());
	
	@Override
	public void validate(FlowElement flowElement, List<ValidationError> errors,
			Map<String, Object> keyMapIn) {
		// buildObjectInfo receives the caller's map before it is copied. The copy then holds
		// whatever that call added, plus infoType "systemError" as the default severity.
		super.buildObjectInfo(flowElement, keyMapIn);
		Map<String, Object> keyMap = new HashMap<String, Object>();
		keyMap.putAll(keyMapIn);
		keyMap.put("infoType", "systemError");
		super.validateBaseInfo(flowElement, errors, keyMap);
		AuditTask sscApproveTask = (AuditTask)flowElement;
		String objType = ResManager.loadKDString("基本信息", "AuditTaskValidator_2",
				"bos-wf-engine");
		String entityNumber = sscApproveTask.getEntityNumber();
		if(StringUtils.isEmpty(entityNumber)){
			ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
			String info = ResManager.loadKDString("单据不能为空", "AuditTaskValidator_3",
					"bos-wf-engine");
			validationError.setInfo(info);
			validationError.setObjType(objType);
			errors.add(validationError);
		}else {
			// This is the process's own bill number. The mismatch check runs only when it is
			// present, so a process with no entity number never gets this error.
			String entraBill = (String)keyMap.get("entityNumber");
			if(WfUtils.isNotEmpty(entraBill)){
				if(!entraBill.equals(entityNumber)){
					String info = ResManager.loadKDString("单据",
							"AuditTaskValidator_24", "bos-wf-engine");
					info +=  "("+ sscApproveTask.getEntityName() +")" + ResManager.loadKDString("与流程单据不一致",
							"AuditTaskValidator_25", "bos-wf-engine");
					ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
					validationError.setInfo(info);
					validationError.setObjType(objType);
					errors.add(validationError);
				}
			}
		}
       	// From here on, errors are filed under the participant category. That includes the empty
       	// operation-string check further down.
       	objType = ResManager.loadKDString("参与人", "AuditTaskValidator_0",
				"bos-wf-engine");
		List<DecisionOption> decisionOptions = sscApproveTask.getDecisionOptions();
        if (decisionOptions != null && decisionOptions.size() > 0) {
			for (DecisionOption decisionOption : decisionOptions) {
				String auditType = decisionOption.getAuditType();
				if (WfUtils.isEmpty(auditType)) {
					String info = ResManager.loadKDString("审批决策项 审批类型不能为空", "AuditTaskValidator_14",
							"bos-wf-engine");
					ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
					validationError.setInfo(info);
					validationError.setObjType(objType);
					errors.add(validationError);
				} else {
					if ("reject".equals(auditType)) {
						List<SelectNodesModel> rejectOptions = decisionOption.getRejectOptions();
						// A reject option that already lists selectable nodes passes, and the loop
						// moves to the next option.
						if(rejectOptions != null && !rejectOptions.isEmpty()){
							continue;
						}else{
							// The warning is assumed to be needed until an outgoing condition
							// expression mentions the audit number. The expression can contain
							// either "auditNumber" or the source node's id followed by
							// "AuditNumber". For a source id "Audit1", for example, the second
							// pattern searched is "Audit1AuditNumber".
							boolean needApprove = true;
							List<SequenceFlow> sequenceFlows = sscApproveTask.getOutgoingFlows();
							for (SequenceFlow sequenceFlow : sequenceFlows) {
								// Flows without a conditional rule cannot refer to the audit
								// number, so they are skipped.
								if(sequenceFlow.getConditionalRule() == null){
									continue;
								}
								String expression = sequenceFlow.getConditionalRule().getExpression();
								if(WfUtils.isNotEmpty(expression)){
									Pattern pattern = Pattern.compile("auditNumber");
									Matcher matcher = pattern.matcher(expression);
									if(matcher.find()){
										needApprove = false;
										// One matching flow is enough to drop the warning, so the
										// scan stops.
										break;
									} else {
										pattern = Pattern.compile(sequenceFlow.getSourceFlowElement().getId()+"AuditNumber");
										matcher = pattern.matcher(expression);
										if(matcher.find()){
											needApprove = false;
											break;
										}
									}
								}
							}
							if(needApprove){
								String info = ResManager.loadKDString("审批决策项 驳回时可选节点为空，如无可选数据可忽略此项", "AuditTaskValidator_15",
										"bos-wf-engine");
								ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
								validationError.setInfo(info);
								validationError.setObjType(objType);
								// This case is only a warning, so the severity overrides the
								// "systemError" default in the map.
								validationError.setInfoType("warning");
								errors.add(validationError);
							}
						}
					}
				}
			}
		}
		// This check is separate from the decision option list. It reports an empty operation
		// string even when options were found above.
		if(StringUtils.isEmpty(sscApproveTask.getOperationStr())){
			String info = ResManager.loadKDString("审批决策项不能为空", "AuditTaskValidator_16",
					"bos-wf-engine");
			ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
			validationError.setInfo(info);
			validationError.setObjType(objType);
			errors.add(validationError);
		}
		CirculateModel circulateModel = sscApproveTask.getCirculateModel();
		// The trigger is checked only when a circulate setting exists and circulation happens on a
		// match.
		if(circulateModel != null && circulateModel.getCirculate() !=null && circulateModel.isCirculateWhenMatch()){
			String trigger = circulateModel.getCirculate().getTrigger();
			// Nothing is reported when there is no trigger, no decision options, or the trigger is
			// "start" or "end". Because this is the last check, returning here ends validate.
			if(trigger == null || !CollectionUtils.isNotEmpty(decisionOptions) || "start".equals(trigger) || "end".equals(trigger)) {
				return ;
			}
			// The flag is set only when the trigger equals the number of one of the decision
			// options.
			Boolean flag = Boolean.FALSE;
			for(DecisionOption option : decisionOptions) {
				String optionNumber = option.getNumber();
				if(trigger.equals(optionNumber)) {
					flag = Boolean.TRUE;
					break;
				}
			}
			// The trigger names no existing decision option, so a warning is added under the
			// node-control category.
			if(!flag) {
				ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
				validationError.setInfo(ResManager.loadKDString("自动传阅的触发时机不能为空", "SSCApproveTaskValidator_1", "bos-wf-engine"));
				validationError.setObjType(ResManager.loadKDString("节点控制", "AuditTaskValidator_10", "bos-wf-engine"));
				validationError.setInfoType("warning");
				errors.add(validationError);
			}
		}
	}
	
	/**
	 * Compares every reject target of the node with two id sets. The first holds the rejectable
	 * tasks of the whole process. The second holds the nodes that BpmnModelUtil says this node can
	 * reject to.
	 */
	@Override
	public void collectValidationDatas(kd.bos.workflow.bpmn.model.Process process, FlowElement flowElement,
			List<ValidationData> validationDatas, Map<String, Object> keyMap) {
		AuditTask sscApproveTask = (AuditTask)flowElement;
		Set<String> canRejectTaskIds = ValidatorUtil.getCanRejectTaskInfos(process);
		List<FlowElement> rightNodes = new ArrayList<FlowElement>();
		// If the model is missing from the key map, has the wrong type, or the lookup fails, the
		// exception is logged and rightNodes stays empty. Every target that exists is then
		// reported as wrong by the second check.
		try{
			BpmnModel bpmnModel = (BpmnModel)keyMap.get("bpmnModel");
			rightNodes = BpmnModelUtil.getRejectNodes(bpmnModel, sscApproveTask.getId());
		}catch(Exception e){
			logger.error("get reject nodes failed!" + WfUtils.getExceptionStacktrace(e));
		}
		Set<String> rightTaskIds = new HashSet<String>(rightNodes.size());
		if(!rightNodes.isEmpty()){
			for(int i=0;i<rightNodes.size();i++) {
				FlowElement fe = rightNodes.get(i);
				rightTaskIds.add(fe.getId());
			}
		}
		
		List<DecisionOption> decisionOptions = sscApproveTask.getDecisionOptions();
		if(decisionOptions != null && !decisionOptions.isEmpty()){
			for (DecisionOption decisionOption : decisionOptions) {
				String auditType = decisionOption.getAuditType();
				if ("reject".equals(auditType)) {
					List<SelectNodesModel> rejectOptions = decisionOption.getRejectOptions();
					if(null != rejectOptions && !rejectOptions.isEmpty()){
						for(SelectNodesModel selectNodesModel : rejectOptions){
							String itemId = selectNodesModel.getItemId();
							String itemName = selectNodesModel.getName();
							String objType = ResManager.loadKDString("参与人", "AuditTaskValidator_0",
									"bos-wf-engine");
							// A target missing from the process gets a "does not exist" entry. The
							// continue skips the second check, so each target yields at most one
							// entry.
							if (!canRejectTaskIds.contains(itemId)) {
								String info = ResManager.loadKDString("审批决策项可驳回节点",
										"AuditTaskValidator_19", "bos-wf-engine") + "(" + itemName + ")"
										+ ResManager.loadKDString("不存在", "AuditTaskValidator_20",
												"bos-wf-engine");
								ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
								validationInfo.setInfo(info);
								validationInfo.setObjType(objType);
								validationInfo.setInfoType("systemError");
								// The problem is recorded as condition-rule validation data with
								// "systemError" severity rather than being added to an errors list
								// here.
								validationDatas.add(ValidatorUtil.getValidationDataByCondRule("condrule", validationInfo));
								continue;
							} else {
								// The target exists but is not one of this node's reject nodes, so
								// it is reported as wrong and must be set again.
								if (!rightTaskIds.contains(itemId)) {
									String info = ResManager.loadKDString("审批决策项可驳回节点",
											"AuditTaskValidator_19", "bos-wf-engine") + "(" + itemName + ")"
											+ ResManager.loadKDString("错误，请重新设置",
													"AuditTaskValidator_21", "bos-wf-engine");
									ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
									validationInfo.setInfo(info);
									validationInfo.setObjType(objType);
									validationInfo.setInfoType("systemError");
									validationDatas.add(ValidatorUtil.getValidationDataByCondRule("condrule", validationInfo));
								}
							}
						}
					};
				}
			}
		}
	}
}
