/*
 * Validates the main process of a model as one object and gathers the references it holds for the
 * later data checks. validate builds a key map naming the process, flags a missing name and, for
 * an approval flow, a missing bill, then checks the shape of the graph. collectValidationDatas
 * adds to the shared list from the same kind of key map: the bill, one entry per start operation,
 * the start condition rules and the process listeners' data. Neither method changes the caller's
 * map, since each works on a fresh copy.
 */
package kd.bos.workflow.validation.validator.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.EndEvent;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.StartEvent;
import kd.bos.workflow.bpmn.model.StartItem;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.ValidationInfo;
import kd.bos.workflow.validation.validator.ValidatorImpl;
import kd.bos.workflow.validation.validator.util.ValidatorConstants;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

/**
 * Checks the process as a whole: its name, its bill (an approval flow needs one) and the rules of
 * the whole graph; collects the bill, the start operations and conditions and the process plugins
 * for the data check.
 */
public class MainProcessValidator extends ValidatorImpl {

	public void validate(BpmnModel bpmnModel, List<ValidationError> errors, Map<String, Object> keyMapIn) {
		Process process = bpmnModel.getMainProcess();
		Map<String, Object> keyMap = buildKeyMap(process, keyMapIn);
		// buildKeyMap marks entries INFO_TYPE_E, and the checks here override that with
		// INFO_TYPE_SE, while the collected data keeps INFO_TYPE_E.
		keyMap.put(ValidatorConstants.KEY_INFOTYPE, ValidatorConstants.INFO_TYPE_SE);
		String objType = ResManager.loadKDString("基本信息", "MainProcessValidator_1", "bos-wf-engine");
		if (WfUtils.isEmpty(process.getName())) {
			addError(errors, keyMap, objType, ResManager.loadKDString("流程名称不能为空", "MainProcessValidator_2", "bos-wf-engine"));
		}
		// Only an AuditFlow process needs a bill, and other process types pass without one.
		if (ProcessType.AuditFlow.name().equals(process.getProcessType()) && WfUtils.isEmpty(process.getEntraBill())) {
			addError(errors, keyMap, objType, ResManager.loadKDString("单据不能为空", "MainProcessValidator_3", "bos-wf-engine"));
		}
		validateGraph(process, errors, keyMap);
	}

	/**
	 * The rules of the graph as a whole (the nodes' own connections are checked by their element
	 * validators): one start node, one end node, every all-meet fork closed by an all-arrive join,
	 * and no fork or join inside a boundary event's branch.
	 */
	private void validateGraph(Process process, List<ValidationError> errors, Map<String, Object> keyMap) {
		String graphType = ResManager.loadKDString("流程图", "MainProcessValidator_4", "bos-wf-engine");
		// Both zero start nodes and several start nodes fail, and the same holds for end nodes
		// below.
		if (process.findFlowElementsOfType(StartEvent.class).size() != 1) {
			addError(errors, keyMap, graphType, ResManager.loadKDString("流程必须有且仅有一个开始节点！", "BpmnModelValidator_15", "bos-wf-engine"));
		}
		if (process.findFlowElementsOfType(EndEvent.class).size() != 1) {
			addError(errors, keyMap, graphType, ResManager.loadKDString("流程必须有且仅有一个结束节点！", "BpmnModelValidator_16", "bos-wf-engine"));
		}
		// All-meet forks count up and all-arrive joins count down: two such forks and one such
		// join leave 1 and fail, and a negative result fails too.
		int pair = 0;
		for (FlowElement element : process.getFlowElementList()) {
			if (element instanceof FlowNode) {
				FlowNode node = (FlowNode) element;
				if (Boolean.TRUE.equals(node.getFork()) && "leavewhenallmeet".equals(node.getOutSet())) {
					pair++;
				}
				if (Boolean.TRUE.equals(node.getJoin()) && "enterwhenallarrive".equals(node.getInSet())) {
					pair--;
				}
			}
		}
		// This runs only when the counts already balance, and setting pair to 1 on failure sends
		// the graph into the same error as an unbalanced count.
		if (pair == 0) {
			// building the fork and join structure fails when forks and joins do not match up
			try {
				process.getForkJoinModels();
				process.getNodeAffectJoinNodeComeFlow();
			} catch (RuntimeException e) {
				pair = 1;
			}
		}
		if (pair != 0) {
			addError(errors, keyMap, graphType, ResManager.loadKDString("流程中拆分和汇聚必须成对出现！", "BpmnModelValidator_1", "bos-wf-engine"));
			// the boundary branches below cannot be worked out without a fork and join structure
			return;
		}
		// A join in a boundary branch fails whatever its enter setting, but a fork fails only when
		// it leaves on all-meet. The first offender reports one error and ends the check.
		for (List<FlowNode> nodes : process.getBoundaryNodes().values()) {
			for (FlowNode node : nodes) {
				if (Boolean.TRUE.equals(node.getJoin())
						|| (Boolean.TRUE.equals(node.getFork()) && "leavewhenallmeet".equals(node.getOutSet()))) {
					addError(errors, keyMap, graphType, ResManager.loadKDString("边界事件内节点不支持分支汇聚！", "BpmnModelValidator_4", "bos-wf-engine"));
					return;
				}
			}
		}
	}

	/**
	 * Order matters here only for the key map: the start items see it before the plugin object
	 * type and the empty info are put into it for the listener pass.
	 */
	public void collectValidationDatas(BpmnModel bpmnModel, List<ValidationData> validationDatas, Map<String, Object> keyMapIn) {
		Process process = bpmnModel.getMainProcess();
		Map<String, Object> keyMap = buildKeyMap(process, keyMapIn);
		String entraBill = process.getEntraBill();
		String objType = ResManager.loadKDString("基本信息", "MainProcessValidator_1", "bos-wf-engine");
		if (WfUtils.isNotEmpty(entraBill)) {
			ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
			validationInfo.setObjType(objType);
			validationInfo.setInfo(ResManager.loadKDString("单据", "MainProcessValidator_5", "bos-wf-engine") + "(" + entraBill + ")");
			validationDatas.add(ValidatorUtil.getValidationDataByBill("bill", entraBill, validationInfo));
		}
		collectStartItems(process, entraBill, validationDatas, keyMap);
		keyMap.put(ValidatorConstants.KEY_OBJTYPE, ResManager.loadKDString("流程插件", "MainProcessValidator_6", "bos-wf-engine"));
		// This clears any info carried in from the caller, so listener entries start with an empty
		// text.
		keyMap.put(ValidatorConstants.KEY_INFO, "");
		ValidatorUtil.collectValidationDatasFromActivitiListener(process.getExecutionListeners(), validationDatas, entraBill, keyMap);
	}

	/**
	 * Each start item names a bill (else the process bill), the operations that start the process,
	 * separated by commas, and an optional start condition.
	 */
	private void collectStartItems(Process process, String entraBill, List<ValidationData> validationDatas, Map<String, Object> keyMap) {
		List<StartItem> startItems = process.getStartItems();
		if (startItems == null) {
			return;
		}
		String objType = ResManager.loadKDString("启动条件", "MainProcessValidator_7", "bos-wf-engine");
		for (StartItem item : startItems) {
			// An item without its own entity number falls back to the process bill. With neither,
			// its operations are skipped but its condition is still collected.
			String billNumber = WfUtils.isEmpty(item.getEntitynumber()) ? entraBill : item.getEntitynumber();
			String ops = item.getOperationNumbers();
			if (WfUtils.isNotEmpty(ops) && WfUtils.isNotEmpty(billNumber)) {
				// Each operation becomes its own entry, trimmed, with blanks skipped: "submit,
				// ,audit" yields submit and audit.
				for (String op : ops.split(",")) {
					if (op.trim().isEmpty()) {
						continue;
					}
					ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
					validationInfo.setObjType(objType);
					validationInfo.setInfo(ResManager.loadKDString("操作 ", "MainProcessValidator_8", "bos-wf-engine") + op.trim());
					validationDatas.add(ValidatorUtil.getValidationDataByBillOperation("billoperation", billNumber, op.trim(), validationInfo));
				}
			}
			ConditionalRuleEntity condition = item.getCondition();
			if (condition != null) {
				// A copy is made for each item, so one item's rule type and texts never reach the
				// next item or the shared key map.
				Map<String, Object> ruleMap = new HashMap<>(keyMap);
				ruleMap.put(ValidatorConstants.KEY_OBJTYPE, objType);
				ruleMap.put(ValidatorConstants.KEY_INFO, ResManager.loadKDString("条件规则 ", "MainProcessValidator_9", "bos-wf-engine"));
				ruleMap.put(ValidatorConstants.RULETYPE, condition.getType());
				ValidatorUtil.collectValidationDatasFromConditionRules(process, condition.getEntryentity(), validationDatas, ruleMap);
			}
		}
	}

	/**
	 * Starts from a copy of the caller's map (null is allowed), then names the object as the
	 * process with its name, or with its id when the name is empty.
	 */
	private Map<String, Object> buildKeyMap(Process process, Map<String, Object> keyMapIn) {
		Map<String, Object> keyMap = new HashMap<>();
		if (keyMapIn != null) {
			keyMap.putAll(keyMapIn);
		}
		String name = WfUtils.isNotEmpty(process.getName()) ? process.getName() : process.getId();
		keyMap.put(ValidatorConstants.KEY_OBJNAME, ResManager.loadKDString("流程", "MainProcessValidator_0", "bos-wf-engine") + "(" + name + ")");
		keyMap.put(ValidatorConstants.KEY_INFOTYPE, ValidatorConstants.INFO_TYPE_E);
		return keyMap;
	}

	/**
	 * Each error carries its own object type, basic information or graph, on top of the key map's
	 * fields.
	 */
	private void addError(List<ValidationError> errors, Map<String, Object> keyMap, String objType, String info) {
		ValidationError error = ValidatorUtil.getValidationError(keyMap);
		error.setObjType(objType);
		error.setInfo(info);
		errors.add(error);
	}
}
