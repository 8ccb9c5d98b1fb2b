/*
 * Static helpers for business-flow processes, all called with the caller's command context or
 * view. They find the bills a bill was directly generated from, using its link rows and the BOTP
 * tracker. At deployment they turn start items into process-config rows and signal subscriptions.
 * At run time they create bill executions, decide whether a node is skipped when a flow boots,
 * keep the business trace number unique among running business flows, fill batch numbers and apply
 * task-close rules. They also open the bill-relation graph form when relation records exist.
 */
package kd.bos.workflow.bizflow.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.LinkSetElement;
import kd.bos.entity.LinkSetItemElement;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.workflow.bpmn.model.AllowNextPersonSettingModel;
import kd.bos.workflow.bpmn.model.BillRelationshipModel;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.EventStartItem;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.IEntitySupport;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.StartEvent;
import kd.bos.workflow.bpmn.model.StartItem;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.bpmn.behavior.SkipInfo;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessConfigEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessConfigEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.SignalEventSubscriptionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.impl.util.ViewFlowchartUtil;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFException;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * 业务流程工具
 */
public class BizFlowUtil {
	/**
	 * Private constructor, since every member is static.
	 */
	private BizFlowUtil() {

	}

	/**
	 * Shared logger for every helper in this class.
	 */
	private static Log log = LogFactory.getLog(BizFlowUtil.class);

	/**
	 * 获取直接产生单据id
	 * 
	 * @param entityNumber
	 * @param billId
	 * @return valid billId
	 */
	public static Set<String> getDirectSourceBillIds(String entityNumber, String billId) {
		// Returns an empty set when the bill cannot be loaded; otherwise collects, as strings, the
		// source bill id stored on every link row of every link item.
		Set<String> srcIds = new HashSet<>(1);
		DynamicObject entity = WfUtils.findBusinessObject(billId, entityNumber);
		if (entity == null) {
			return srcIds;
		}
		// Each link item names an entry key whose rows hold the source bill id in the field
		// "<key>_sbillid", e.g. key "lk" gives field "lk_sbillid".
		LinkSetElement linkSet = EntityMetadataCache.getLinkSet(entityNumber);
		ExtendedDataEntitySet dataEntitySet = new ExtendedDataEntitySet();
		MainEntityType entityType = null;
		IDataEntityType dataEntityType = entity.getDataEntityType();
		// Uses the loaded object's own type when it is a main entity type, otherwise fetches it
		// from the metadata cache, because Parse needs a MainEntityType.
		if (dataEntityType instanceof MainEntityType) {
			entityType = (MainEntityType) dataEntityType;
		} else {
			entityType = EntityMetadataCache.getDataEntityType(entityNumber);
		}
		dataEntitySet.Parse(new DynamicObject[] { entity }, entityType);
		for (LinkSetItemElement itemElement : linkSet.getItems()) {
			ExtendedDataEntity[] linkRows = dataEntitySet.FindByEntityKey(itemElement.getLinkEntityKey());
			// A bill with no rows for this link key adds nothing for it.
			if (linkRows == null) {
				continue;
			}
			// 可能存在多个link行
			for (ExtendedDataEntity linkRow : linkRows) {
				Object srcId = linkRow.getValue(itemElement.getLinkEntityKey() + "_sbillid");
				// The set collapses duplicate source ids from several rows.
				srcIds.add(String.valueOf(srcId));
			}
		}
		return srcIds;
	}

	/**
	 * 获取直接产生单据id，按不同来源单据类型分组
	 * 
	 * @param entityNumber
	 * @param billId
	 * @return 直接产生单据id
	 */
	public static Map<String, Set<String>> getDirectSourceBillIdsWithNumber(String entityNumber, String billId) {
		// Keeps the tracker's grouping by source entity but only the ids that are also direct link
		// sources, e.g. tracker {A:[1,2], B:[3]} with direct ids {"1","3"} gives {A:{"1"},
		// B:{"3"}}.
		Set<String> srcIds = getDirectSourceBillIds(entityNumber, billId);
		// Returning early skips the tracker call and the Long parse of billId when there are no
		// direct sources.
		if (srcIds.isEmpty()) {
			return new HashMap<>();
		}
		Map<String, HashSet<Long>> sources = BFTrackerServiceHelper.findSourceBills(entityNumber,
				new Long[] { Long.valueOf(billId) });
		Map<String, Set<String>> sourceBills = new HashMap<>(sources.size());

		for (Map.Entry<String, HashSet<Long>> entry : sources.entrySet()) {
			HashSet<Long> sourcePks = entry.getValue();
			String sourceEntityNumber = entry.getKey();
			for (Long pk : sourcePks) {
				String spk = String.valueOf(pk);
				// Source entities with no matching id never get a key, so the map holds no empty
				// sets.
				if (srcIds.contains(spk)) {
					Set<String> spkSet = sourceBills.get(sourceEntityNumber);
					if (spkSet == null) {
						spkSet = new HashSet<>(16);
						sourceBills.put(sourceEntityNumber, spkSet);
					}
					spkSet.add(spk);
				}
			}
		}
		return sourceBills;
	}

	/**
	 * 转换BOS流程启动项和模型事件的映射关系
	 * 
	 * @param commandContext
	 * @param processDefinition
	 * @param process
	 */
	public static void addBizFlowProcessConfigs(CommandContext commandContext, ProcessDefinitionEntity processDefinition,
			kd.bos.workflow.bpmn.model.Process process) {
		// Stays false when the process has no next-person setting model.
		boolean allowNextPersonWhenMatch = false;
		AllowNextPersonSettingModel allowNextPersonSettingModel = process.getAllowNextPersonSettingModel();
		if (null != allowNextPersonSettingModel) {
			allowNextPersonWhenMatch = allowNextPersonSettingModel.isAllowNextPersonWhenMatch();
		}
		List<StartItem> startItems = process.getStartItems();
		// The definition's enable text is compared with "enable" ignoring case, and the result is
		// copied to every config row.
		boolean enable = "enable".equalsIgnoreCase(processDefinition.getEnable());
		ProcessConfigEntityManager configManager = commandContext.getProcessConfigEntityManager();
		// One config row per bill start item; the condition is saved first so the row can carry
		// the rule text and rule id before it is inserted.
		for (StartItem item : startItems) {
			ProcessConfigEntity processConfig = configManager.create();
			insertProcessConfigCondition(commandContext, processDefinition, item.getCondition(), processConfig);
			processConfig.setProcDefId(processDefinition.getId());
			processConfig.setEnable(enable);
			processConfig.setAllowStart(item.isAllowstart());
			processConfig.setBatchNumber(item.getBatchnumber());
			processConfig.setBatchNumName(item.getBatchnumname());
			processConfig.setEntityNumber(item.getEntitynumber());
			processConfig.setOperation(item.getOperationNumbers());
			processConfig.setAllowNextPerson(allowNextPersonWhenMatch);
			processConfig.setProcessType(process.getProcessType());
			configManager.insert(processConfig);
		}

		// Event start items produce rows with start type "event" and an event number instead of
		// entity, operation and batch fields.
		List<EventStartItem> evtStartItems = process.getEvtStartItems();
		for (EventStartItem item : evtStartItems) {
			ProcessConfigEntity processConfig = configManager.create();
			insertProcessConfigCondition(commandContext, processDefinition, item.getCondition(), processConfig);
			processConfig.setProcDefId(processDefinition.getId());
			processConfig.setEnable(enable);
			processConfig.setStartType("event");
			processConfig.setEventNumber(item.getEventNumber());
			processConfig.setAllowNextPerson(allowNextPersonWhenMatch);
			processConfig.setProcessType(process.getProcessType());
			configManager.insert(processConfig);
		}
	}

	/**
	 * Does nothing without a rule; otherwise binds the rule to the definition, saves it, then
	 * copies its text and id onto the config, which must happen before the config is inserted.
	 */
	private static void insertProcessConfigCondition(CommandContext commandContext,
			ProcessDefinitionEntity processDefinition, ConditionalRuleEntity condRule,
			ProcessConfigEntity processConfig) {
		if (condRule != null) {
			condRule.setProcdefid(processDefinition.getId());
			commandContext.getConditionRuleEntityManager().saveOrUpdateConditionRule(condRule);
			processConfig.setStartCondition(condRule.getConditionRule());
			processConfig.setCondRuleId(condRule.getId());
		}
	}

	/**
	 * 保存BOS业务流程信号定义
	 * 
	 * @param commandContext
	 * @param processDefinition
	 * @param process
	 * @param bpmnModel
	 */
	public static void addBizFlowSignalEventSubscriptions(CommandContext commandContext,
			ProcessDefinitionEntity processDefinition, kd.bos.workflow.bpmn.model.Process process,
			BpmnModel bpmnModel) {
		List<StartItem> startItems = process.getStartItems();
		List<EventStartItem> eventStartItems = process.getEvtStartItems();
		List<StartEvent> events = process.findFlowElementsOfType(StartEvent.class);
		// A process with no start event gets no subscriptions at all.
		if (events.isEmpty()) {
			log.info("no startEvents!");
			return;
		}
		// Only the first start event found is used as the anchor.
		StartEvent startEvent = events.get(0);
		EventSubscriptionEntityManager subscriptionEntityManager = commandContext.getEventSubscriptionEntityManager();
		// All event start items share a single subscription named after the process number.
		if (!eventStartItems.isEmpty()) {
			SignalEventSubscriptionEntity subscriptionEntity = subscriptionEntityManager
					.createSignalEventSubscription();
			subscriptionEntity.setEventName(process.getNumber());
			subscriptionEntity.setActivityId(startEvent.getId());
			subscriptionEntity.setProcessDefinitionId(processDefinition.getId());
			subscriptionEntity.setVersion(processDefinition.getVersion());
			subscriptionEntityManager.insert(subscriptionEntity);
		}
		// Each bill start item gets its own subscription named "<process number>.<entity number>",
		// e.g. "P01.bill_a", pointing at its earliest node that follows the start event.
		if (!startItems.isEmpty()) {
			List<String> nodeIds = bpmnModel.getFollowNodeIds(startEvent.getId());
			for (StartItem item : startItems) {
				SignalEventSubscriptionEntity subscriptionEntity = subscriptionEntityManager
						.createSignalEventSubscription();
				subscriptionEntity
						.setEventName(String.format("%s.%s", process.getNumber(), item.getEntitynumber()));
				subscriptionEntity.setActivityId(getTheHeadmostNodeId(nodeIds, item));
				subscriptionEntity.setProcessDefinitionId(processDefinition.getId());
				subscriptionEntity.setVersion(processDefinition.getVersion());
				subscriptionEntityManager.insert(subscriptionEntity);
			}
		}
	}

	/**
	 * Node ids are space-separated; returns the one with the lowest position in nodeIds, e.g.
	 * nodeIds [n1,n2,n3] and "n3 n2" give n2. Ids absent from the list are ignored, and null is
	 * returned when none match or the text is blank.
	 */
	private static String getTheHeadmostNodeId(List<String> nodeIds, StartItem item) {
		String itemNodeIds = item.getNodeid();
		if (itemNodeIds == null || "".equals(itemNodeIds.trim())) {
			log.error("ids is null! " + item.getEntitynumber());
			return null;
		}
		String nodeId = null;
		String[] ids = itemNodeIds.split(" ");
		// Starting at the list size lets any found position win the first comparison.
		int index = nodeIds.size();
		for (String id : ids) {
			if ("".equals(id.trim())) {
				continue;
			}
			int temp = nodeIds.indexOf(id);
			if (temp > -1 && temp < index) {
				index = temp;
				nodeId = id;
			}
		}
		return nodeId;
	}

	/**
	 * 将业务主键转换为Long，无法转换的跳过并记录日志
	 * 
	 * @param businessKeys
	 * @return
	 */
	public static List<Long> getLongBusinessKeys(List<String> businessKeys) {
		// Input order is kept, so the result lines up with the parseable keys only.
		List<Long> ids = new ArrayList<>(businessKeys.size());
		for (String businessKey : businessKeys) {
			try {
				ids.add(Long.valueOf(businessKey));
			} catch (NumberFormatException e) {
				log.error(WfUtils.getExceptionStacktrace(e));
			}
		}
		return ids;
	}

	/**
	 * 借用流程图查看方法
	 * 
	 * @param procInstId
	 * @param view
	 * @param businessKey
	 * @return
	 */
	public static String showBillRelation(Long procInstId, IFormView view, String businessKey) {
		// When no relation records exist, the tip is shown on the current view and null is
		// returned without opening any form.
		String tip = validateBillRelationData(procInstId);
		if (tip != null) {
			view.showTipNotification(tip);
			return null;
		}
		String id = String.valueOf(procInstId);
		FormShowParameter parameter = new FormShowParameter();
		IFormView tabView = null;
		parameter.setFormId("bpm_billrelation_graph");
		// Both ids go into custom and client parameters; businessKey may be null from the
		// two-argument overload.
		parameter.setCustomParam("billId", businessKey);
		parameter.setCustomParam("procInstId", id);
		parameter.setClientParam("billId", businessKey);
		parameter.setClientParam("procInstId", id);
		// 获取业务界面形态的view.
		if ((tabView = ViewFlowchartUtil.getTabControlView(view)) != null) {
			parameter.getOpenStyle().setTargetKey("_submaintab_");
			parameter.getOpenStyle().setShowType(ShowType.NewTabPage);
			tabView.showForm(parameter);
			view.sendFormAction(tabView);
		} else {
			parameter.getOpenStyle().setShowType(ShowType.NewWindow);
			view.showForm(parameter);
		}
		// The page id of the opened graph form is returned so the caller can address it.
		return parameter.getPageId();
	}

	/**
	 * 单据关联校验提示
	 * 
	 * @param procInstId
	 * @return
	 */
	private static String validateBillRelationData(Long procInstId) {
		// Counts circulate-relation rows by the instance's trace number, or by process instance id
		// when there is no instance or no trace number; returns the no-data tip when the count is
		// zero, else null.
		RepositoryService service = ServiceFactory.getService(WorkflowService.class).getRepositoryService();
		HistoricProcessInstanceEntity processInstance = (HistoricProcessInstanceEntity) service
				.findEntityById(procInstId, "wf_hiprocinst", "biztraceno");
		QFilter[] filters = null;
		if (processInstance == null || WfUtils.isEmpty(processInstance.getBizTraceNo())) {
			filters = new QFilter[] { new QFilter("procinstid", "=", procInstId) };
		} else {
			filters = new QFilter[] {
					new QFilter("biztraceno", "=", processInstance.getBizTraceNo()) };
		}
		Long count = service.getEntityCountByFilter("wf_circulaterelation", filters);
		if (count < 1) {
			return WFMultiLangConstants.getBillRelationNoDatasTip();
		}
		return null;
	}

	public static String showBillRelation(Long procInstId, IFormView view) {
		// Opens the graph without a bill id.
		return showBillRelation(procInstId, view, null);
	}

	/**
	 * 创建单据执行流和token流，并且继续流程执行
	 * 
	 * @param commandContext
	 * @param processInstance
	 * @param flowElement
	 * @param entityNumber
	 * @param businessKey
	 * @return
	 */
	public static ExecutionEntity createBillExecutionAndContinue(CommandContext commandContext,
			ExecutionEntity processInstance, FlowElement flowElement, String entityNumber, String businessKey) {
		// Uses 0 as the current activity instance id.
		return createBillExecutionAndContinue(commandContext, processInstance, flowElement, Long.valueOf(0L),
				entityNumber, businessKey);
	}

	/**
	 * 创建单据执行流和token流，并且继续流程执行
	 * 
	 * @param commandContext
	 * @param processInstance
	 * @param flowElement
	 * @param entityNumber
	 * @param businessKey
	 * @return
	 */
	public static ExecutionEntity createBillExecutionAndContinue(CommandContext commandContext,
			ExecutionEntity processInstance, FlowElement flowElement, Long currentActInstId, String entityNumber,
			String businessKey) {
		log.info(String.format(
				"crateBillExecutionAndContinue: procInstId:_%s_ nodeId:_%s_ actInstId:_%s_ entityNumber:_%s_ businessKey:_%s_",
				processInstance.getId(), flowElement.getId(), currentActInstId, entityNumber, businessKey));
		// The execution is created and its relation recorded first; continuing is only planned on
		// the agenda and runs when the agenda is processed.
		ExecutionEntity executionEntity = createBillExecutionAndRecordRelation(commandContext, processInstance,
				flowElement, currentActInstId, entityNumber, businessKey);
		// 继续流程执行
		Context.getAgenda().planContinueProcessOperation(executionEntity);
		return executionEntity;
	}

	/**
	 * 创建单据执行流和token流，并记录单据流转关系
	 * 
	 * @param commandContext
	 * @param processInstance
	 * @param flowElement
	 * @param entityNumber
	 * @param businessKey
	 * @return
	 */
	public static ExecutionEntity createBillExecutionAndRecordRelation(CommandContext commandContext,
			ExecutionEntity processInstance, FlowElement flowElement, Long currentActInstId, String entityNumber,
			String businessKey) {
		// Builds two levels: a bill execution under the process instance carrying bill number,
		// entity and business key, then a token execution under it at the flow element; the
		// relation is recorded for the token, which is what is returned.
		ExecutionEntityManager executionManager = commandContext.getExecutionEntityManager();
		ExecutionEntity billExecution = executionManager.createChildExecution(processInstance);
		String billNo = TaskBehaviorUtil.getTaskBillNo(entityNumber, businessKey);
		billExecution.setBillNo(billNo);
		billExecution.setEntityNumber(entityNumber);
		billExecution.setBusinessKey(businessKey);
		billExecution.setBillExecution(Boolean.TRUE);
		billExecution.setCurrentFlowElement(flowElement);
		billExecution.setActivityId(flowElement.getId());
		ExecutionEntity executionEntity = executionManager.createChildExecution(billExecution);
		executionEntity.setActivityId(flowElement.getId());
		executionEntity.setCurrentFlowElement(flowElement);
		executionEntity.setCurrentActInstId(currentActInstId);
		commandContext.getCirculateRelationEntityManager().recordCirculateRelationShip(executionEntity, flowElement);
		return executionEntity;
	}

	/**
	 * Null or empty input is returned unchanged; otherwise it is evaluated as "${<batchNumber>}"
	 * against the bill object, e.g. "billno" becomes "${billno}", and a null result becomes "".
	 */
	public static String parseBatchNumberValue(BusinessModelVariableScope bizScope, String batchNumber) {
		if (WfUtils.isEmpty(batchNumber)) {
			return batchNumber;
		}
		String batchNumberExpression = String.format("${%s}", batchNumber);
		Object value = ExpressionCalculatorUtil.parseValue(bizScope.getDynamicObject(), bizScope,
				batchNumberExpression, null);
		return value == null ? "" : String.valueOf(value);
	}

	public static SkipInfo getSkipInfoWhenBoot(ExecutionEntity execution, FlowNode flowNode) {
		// Starts as not skipped. A node listed among the boot's previous nodes is skipped as
		// "nonBootNode"; otherwise a node whose entity is the target entity is skipped as
		// "NonSameBill". The first-node flag is set in every case.
		SkipInfo skipInfo = new SkipInfo(false);
		String bootNodeId = (String) execution.getVariable("bootNodeId");
		String prevNodeIds = (String) execution.getVariable("bootNodePrevNodeIds");
		String skipReason = getSkipReasonWhenBoot(flowNode, bootNodeId, prevNodeIds);
		log.info(String.format("prcInstanceId[%s],skipReason[%s]", execution.getProcessInstanceId(), skipReason));
		if (skipReason != null) {
			skipInfo.setSkip(true);
			skipInfo.setSkipReason(skipReason);
		} else if (isTargetEntity(execution, flowNode)) {
			skipInfo.setSkip(true);
			skipInfo.setSkipReason("NonSameBill");
		}
		skipInfo.setFirstNode(BpmnModelUtil.isFirstNodeByModel(flowNode));
		return skipInfo;
	}

	/**
	 * True only when this execution's own local "bizTargetEntity" matches the target's entity
	 * number ignoring case; false when either value is missing or the target has no entity
	 * support.
	 */
	public static boolean isTargetEntity(ExecutionEntity execution, FlowElement target) {
		String tagEntityNumber = (String) execution.getVariableLocal("bizTargetEntity");
		log.info(String.format("prcInstanceId[%s],targetNumber[%s]", execution.getProcessInstanceId(), tagEntityNumber));
		if (tagEntityNumber != null && target instanceof IEntitySupport
				&& ((IEntitySupport) target).getEntityNumber() != null
				&& tagEntityNumber.equalsIgnoreCase(((IEntitySupport) target).getEntityNumber())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Executions that are not ExecutionEntity are never skipped; a skip is written to history as
	 * execution type "skip" with its reason before true is returned.
	 */
	public static boolean ifSkipWhenBootThenRecordExecutionType(DelegateExecution executionEntity, FlowNode flowNode) {
		if (!(executionEntity instanceof ExecutionEntity)) {
			return false;
		}
		ExecutionEntity execution = (ExecutionEntity) executionEntity;
		SkipInfo skipInfo = BizFlowUtil.getSkipInfoWhenBoot(execution, flowNode);
		if (skipInfo.isSkip()) {
			Context.getCommandContext().getHistoryManager().recordActivityExecutionType(execution,
					"skip", skipInfo.getSkipReason());
			return true;
		}
		return false;
	}

	/**
	 * Nodes without an id are never skipped. The test is a substring search of the stored
	 * previous-node text, e.g. "n1,n2" with node "n1" gives "nonBootNode".
	 */
	private static String getSkipReasonWhenBoot(FlowNode flowNode, String bootNodeId, String prevNodeIds) {
		if (flowNode.getId() == null) {
			return null;
		}
		if (prevNodeIds != null && prevNodeIds.contains(flowNode.getId())) {
			log.info(String.format("curNode:[%s],prevNodeIds:[%s]", flowNode.getId(), prevNodeIds));
			return "nonBootNode";
		}
		return null;
	}

	public static boolean isNonBootNode(DelegateExecution execution, FlowNode flowNode) {
		String bootNodeId = (String) execution.getVariable("bootNodeId");
		// True when no boot node was recorded or this node is not it.
		return bootNodeId == null || !bootNodeId.equals(flowNode.getId());
	}

	public static boolean isBizFlow(BpmnModel bpmnModel) {
		// A null model is not a business flow; otherwise the main process type must equal the
		// BizFlow name.
		return bpmnModel != null && ModelType.BizFlow.name().equals(bpmnModel.getMainProcess().getProcessType());
	}

	public static boolean isBizFlowExecution(ExecutionEntity executionEntity) {
		// Relies on the "processType" variable rather than the model.
		return ModelType.BizFlow.name().equals(executionEntity.getVariable("processType"));
	}

	public static void setBizTraceNo(CommandContext commandContext, String entityNumber, String businessKey,
			Map<String, Object> variables, JobEntity jobEntity, boolean bizFlow) {
		// A trace number passed in the variables is kept as is. For a business flow without one, a
		// new number is built from entity and key and written back into the variables. Only a
		// newly built number is checked against unfinished business-flow instances, and a clash
		// throws WFException.
		String bizTraceNo = null;
		boolean newable = true;
		if (variables != null) {
			bizTraceNo = (String) variables.get("biztraceno");
		}
		if (bizFlow && WfUtils.isEmpty(bizTraceNo)) {
			newable = true;
			bizTraceNo = WfUtils.getBizTraceNo(entityNumber, businessKey);
			if (variables != null) {
				variables.put("biztraceno", bizTraceNo);
			}
		} else {
			newable = false;
		}
		if (newable && WfUtils.isNotEmpty(bizTraceNo)) {
			// A null end time marks an instance that is still running.
			QFilter[] filters = { new QFilter("endTime", "is null", null),
					new QFilter("biztraceno", "=", bizTraceNo),
					new QFilter("processtype", "=", ModelType.BizFlow.name()) };
			long count = commandContext.getHistoricProcessInstanceEntityManager().countByFilter("id", filters, false);
			if (count > 0L) {
				throw new WFException(WFErrorCode.bizTraceNoDuplicated(), entityNumber, businessKey, bizTraceNo);
			}
		}
		JobEntityManager jobMgr = commandContext.getJobEntityManager();
		// The job is always given the trace number, which may be null for non-business flows
		// without one.
		jobEntity.setBizTraceNo(bizTraceNo);
		// Failing to update the source job is only logged, so the job's own update below still
		// happens.
		try {
			Long srJobId = jobEntity.getSrcJobId();
			JobEntity srcJob = null;
			if (WfUtils.isNotEmpty(srJobId) && (srcJob = jobMgr.findById(srJobId)) != null) {
				srcJob.setBizTraceNo(bizTraceNo);
				jobMgr.update(srcJob);
			}
		} catch (Exception e) {
			log.info(String.format("给寻址job写bizTraceNo失败%s", WfUtils.getExceptionStacktrace(e)));
		}
		jobMgr.update(jobEntity);
	}

	public static void setExecutionBatchNumber(ExecutionEntity execution) {
		// Uses the first start item whose entity matches the execution's, loads the bill and
		// evaluates that item's batch expression; with no match or a null entity number, the batch
		// number is left unchanged.
		BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModelByProcDefId(execution.getProcessDefinitionId());
		List<StartItem> startItems = bpmnModel.getMainProcess().getStartItems();
		String entityNumber = execution.getEntityNumber();
		String businessKey = execution.getBusinessKey();
		for (StartItem startItem : startItems) {
			if (!(entityNumber != null && entityNumber.equals(startItem.getEntitynumber()))) {
				continue;
			}
			DynamicObject dynamicObject = WfUtils.findBusinessObject(businessKey, entityNumber);
			BusinessModelVariableScope bizScope = new BusinessModelVariableScope(dynamicObject);
			String batchNumber = parseBatchNumberValue(bizScope, startItem.getBatchnumber());
			execution.setBatchNumber(batchNumber);
			log.info(String.format("set %s batchNumber %s", execution.getId(), batchNumber));
			// Later start items for the same entity are never evaluated.
			break;
		}
	}

	public static boolean canCloseTask(VariableScope scope, SequenceFlow flow) {
		// With no sequence flow there is nothing to check, so closing is allowed.
		if (flow == null) {
			return true;
		}
		BillRelationshipModel conversionInfo = flow.getBillRelationshipModel();
		return canCloseTask(scope, conversionInfo);
	}

	public static boolean canCloseTask(VariableScope scope, BillRelationshipModel conversionInfo) {
		// Only the "botpTargetBills" relation type is governed by a close rule; with no rule it
		// closes, otherwise the rule is evaluated against the scope.
		if (conversionInfo != null && "botpTargetBills".equals(conversionInfo.getRelationType())) {
			ConditionalRuleEntity taskCloseRule = conversionInfo.getTaskCloseRule();
			if (taskCloseRule == null) {
				return true;
			}
			return ConditionUtil.hasTrueCondition(taskCloseRule, scope, "bizFlow-close-rule");
		}
		// Any other relation type, or none, always allows closing.
		return true;
	}

	public static void completeBillTaskNotContinue(CommandContext commandContext, ExecutionEntity execution,
			TaskEntity task) {
		TaskHelper taskHelper = commandContext.getProcessEngineConfiguration().getTaskHelper();
		// The current user id is parsed from the request context; a non-numeric id throws
		// NumberFormatException before the task is touched.
		long currentUserId = Long.parseLong(RequestContext.get().getUserId());
		// Completes the task without moving the flow on, then adds a "converted" comment, deletes
		// the execution's children and records the activity end.
		taskHelper.completeTaskWithOutContinue(task, currentUserId, new HashMap<>(), true);
		taskHelper.addComment(task.getId(), task.getProcessInstanceId(), currentUserId, "converted", null);
		commandContext.getExecutionEntityManager().deleteChildrenExecutions(execution.getId());
		commandContext.getHistoryManager().recordActivityEnd(task.getExecution(), null);
		// The execution and its parent are both deactivated so that neither continues after the
		// conversion.
		execution.setActive(false);
		execution.getParent().setActive(false);
	}
}
