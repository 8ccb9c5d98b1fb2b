/*
 * Predicts the path a workflow will take by simulating it ahead of time and recording each node
 * and edge it would pass. The data source is either a running process instance, whose current
 * executions seed the run, or a process definition plus bill data, which starts a synthetic
 * execution at the initial element. execute initializes, then drains an agenda of through and
 * leave operations. Each node is passed through by a calculator chosen by node type, and if it may
 * be left, its outgoing flows are evaluated and the targets are scheduled. Type-specific
 * calculators share this instance's agenda, join counters and result list, and a join is held back
 * until every expected incoming path has arrived. Errors and tips become non-normal items in the
 * same result list, which is returned in the record.
 */
package kd.bos.workflow.engine.impl.cmd.precomputation.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.bpmn.model.BoundaryEvent;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.InclusiveGateway;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.domain.model.NodeForkJoinModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.agenda.ForkJoinUtils;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.cmd.precomputation.IPercomputator;
import kd.bos.workflow.engine.impl.cmd.precomputation.NodeTempVariable;
import kd.bos.workflow.engine.impl.cmd.precomputation.PercomputatorUtils;
import kd.bos.workflow.engine.impl.cmd.precomputation.PreComputorRecord;
import kd.bos.workflow.engine.impl.cmd.precomputation.PreComputorRecordItem;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.PreComputatorExecutionEntityImpl;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.ProcessInstanceHelper;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;
import kd.bos.workflow.engine.precomputor.IPreComputorRecord;
import kd.bos.workflow.engine.precomputor.IPreComputorRecordItem;

/**
 * 预计算，记录流程走向
 *
 */
public class DefaultPrecomputatorCmd implements Command<IPreComputorRecord>, IPercomputator {

	protected static final Log logger = LogFactory.getLog(DefaultPrecomputatorCmd.class);

	/**
	 * Set by the instance constructors; when it is present, execute takes the instance path even
	 * if a definition id is also set.
	 */
	protected Long procInstId;

	protected Long procDefId;

	/**
	 * Optional; when null, initByProcDef resolves it from the definition and the bill variables.
	 */
	protected Long schemeId;

	/**
	 * Bill data for the definition path; execute also registers it on the command context as the
	 * parsed business object.
	 */
	protected DynamicObject billDym;

	/**
	 * Either MODEL_DEFAULT or MODEL_STOPWHENFIRSTAPPROVE; in this class it is compared only in
	 * stopCalculator.
	 */
	protected String model;

	/**
	 * 默认预计算模式
	 */
	public static final String MODEL_DEFAULT = "default";
	/**
	 * 遇到提交就会中断后续计算
	 */
	public static final String MODEL_STOPWHENFIRSTAPPROVE = "stopWhenFirstApprove";

	/**
	 * Set during initialization; node lookups and fork/join models in the methods below come from
	 * it.
	 */
	protected kd.bos.workflow.bpmn.model.Process process;

	/**
	 * Stored by execute so helper methods and shared calculators can reach the engine managers.
	 */
	protected CommandContext commandContext;

	/**
	 * 流程流转计划数
	 */
	protected LinkedList<ContinueOperation> agenda = new LinkedList<>();

	/**
	 * 指定类型节点计算器
	 */
	protected Map<String, DefaultPrecomputatorCmd> percomputators = new HashMap<>();

	/**
	 * 汇聚节点索引map
	 */
	protected Map<String, Integer> flownodeIndexMap = new HashMap<>();

	/**
	 * 已登记的汇聚节点
	 */
	protected Set<String> joinNodeIds = new HashSet<>();

	/**
	 * 节点计算次数map
	 */
	protected Map<String, Integer> nodeCounterTimeMap = new HashMap<>();

	/**
	 * Activity ids the instance path was seeded from. A node listed here is not seeded twice, is
	 * never marked for stop, and its CallActivity skip condition is not evaluated.
	 */
	protected Set<String> prepareNode = new HashSet<>();

	/**
	 * Returned by execute; runtime attributes are copied into it during initialization, and the
	 * result list is attached at the end.
	 */
	protected PreComputorRecord pcRecord = new PreComputorRecord();

	public static final String NODETYPE_NODE = "node";
	public static final String NODETYPE_EDGE = "edge";
	public static final String STATUS_CURRENT = "current";
	/**
	 * Status values written to result items: through for passed nodes and evaluated edges, skip
	 * for skipped call activities, and autonode for nodes recorded with an empty assignee list.
	 */
	public static final String STATUS_THROUGH = "through";
	public static final String STATUS_SKIP = "skip";
	public static final String STATUS_AUTONODE = "autonode";

	/**
	 * Instance-based run in the default model; the process and the starting executions are read
	 * from the running instance.
	 */
	public DefaultPrecomputatorCmd(Long procinstId) {
		procInstId = procinstId;
		model = MODEL_DEFAULT;
	}

	public DefaultPrecomputatorCmd(Long procinstId, String model) {
		procInstId = procinstId;
		this.model = model;
	}

	/**
	 * Definition-based run; the bill supplies the data for scheme selection and for the synthetic
	 * execution.
	 */
	public DefaultPrecomputatorCmd(Long procdefId, DynamicObject dym) {
		procDefId = procdefId;
		billDym = dym;
		model = MODEL_DEFAULT;
	}

	/**
	 * model is left null here, so stopCalculator behaves as in the default model, because equals
	 * on the constant returns false for null.
	 */
	public DefaultPrecomputatorCmd(Long procDefId, Long schemeId, DynamicObject dym) {
		this.procDefId = procDefId;
		this.schemeId = schemeId;
		this.billDym = dym;
	}

	public DefaultPrecomputatorCmd(Long procdefId, DynamicObject dym, String model) {
		procDefId = procdefId;
		billDym = dym;
		this.model = model;
	}

	/**
	 * With both ids set, execute still takes the instance path and uses the definition id only for
	 * logging.
	 */
	public DefaultPrecomputatorCmd(Long procdefId, Long procinstId, DynamicObject dym, String model) {
		procInstId = procinstId;
		procDefId = procdefId;
		billDym = dym;
		this.model = model;
	}

	/**
	 * 停止后续计算
	 */
	protected void stopContinue() {
		// The cleared flag is read through isCanLeave after through returns, so the current node
		// is recorded but its outgoing flows are not scheduled.
		canLeave = false;
	}

	/**
	 * 是否允许离开当前节点继续计算
	 */
	@Override
	public Boolean isCanLeave() {
		return canLeave;
	}

	/**
	 * Each cached calculator is rebound before every use. Collection fields are assigned by
	 * reference, so the agenda, result list, join counters, stop marks and prepared nodes are the
	 * same objects as this command's, and changes made inside a calculator are visible here.
	 * procDefId, schemeId and billDym are not copied. canLeave is reset so that a stop from an
	 * earlier node does not carry over.
	 */
	protected void initPercomputatorProps(DefaultPrecomputatorCmd defaultPrecomputatorCmd) {
		this.agenda = defaultPrecomputatorCmd.agenda;
		this.commandContext = defaultPrecomputatorCmd.commandContext;
		this.percomputators = defaultPrecomputatorCmd.percomputators;
		this.process = defaultPrecomputatorCmd.process;
		this.procInstId = defaultPrecomputatorCmd.procInstId;
		this.result = defaultPrecomputatorCmd.result;
		this.flownodeIndexMap = defaultPrecomputatorCmd.flownodeIndexMap;
		this.joinNodeIds = defaultPrecomputatorCmd.joinNodeIds;
		this.nodeCounterTimeMap = defaultPrecomputatorCmd.nodeCounterTimeMap;
		this.stopKey = defaultPrecomputatorCmd.stopKey;
		this.model = defaultPrecomputatorCmd.model;
		this.prepareNode = defaultPrecomputatorCmd.prepareNode;
		this.pcRecord = defaultPrecomputatorCmd.pcRecord;
		this.canLeave=true;
	}

	@Override
	public IPreComputorRecord execute(CommandContext commandContext) {

		logger.info(String.format("开始流程预测procInstid=%s,procdefId=%s,单据%s", this.procInstId, this.procDefId,
				billDym == null ? "kong" : billDym.getPkValue()));

		this.commandContext = commandContext;

		// If initialization fails, the failure is recorded, and the loop below still runs over
		// whatever was scheduled before the failure.
		try {
			if (billDym != null) {
				// Registers the bill on the command context before initialization and evaluation
				// run.
				commandContext.setParsedBusinessObject(billDym);
			}
			// An instance id takes precedence; the definition path also requires the bill.
			if (WfUtils.isNotEmpty(procInstId)) {
				this.initByProcInst();
			} else if (WfUtils.isNotEmpty(procDefId) && billDym != null) {
				this.initByProcDef();
			} else {
				ILocaleString lString = WfUtils.getPromptWordLocaleString("流程数据异常，需提供流程实例id或流程定义id、单据数据。", "DefaultPrecomputatorCmd_0",
						"bos-wf-engine");
				this.addErrNodeResult(null, "data", lString, "");
				logger.info("数据异常，需提供流程实例id或流程定义id+单据数据。");
			}
		} catch (Exception e) {
			ILocaleString lString = WfUtils.getPromptWordLocaleString("初始化失败，请检查数据，异常信息：", "DefaultPrecomputatorCmd_1",
					"bos-wf-engine");
			this.addErrNodeResult(null, "initialize", lString, e.getMessage());
			logger.info("初始化失败，请检查数据，异常信息：" + WfUtils.getExceptionStacktrace(e));
		}

		try {
			startPrecomputation(commandContext);
		} catch (Exception e) {
			ILocaleString lString = WfUtils.getPromptWordLocaleString("预计算运算异常，异常信息：", "DefaultPrecomputatorCmd_2",
					"bos-wf-engine");
			this.addErrNodeResult(null, "computor", lString, e.getMessage());
			logger.info("预计算运算异常，异常信息：" + WfUtils.getExceptionStacktrace(e));
		}

		// A join whose counter is still positive expected incoming paths that never arrived.
		// Example: a fork schedules three branches, so the counter is 3; two arrivals leave 1, and
		// the join is reported as missing edges.
		for (Map.Entry<String, Integer> entry : this.flownodeIndexMap.entrySet()) {

			if (entry.getValue() > 0) {

				String nodeId = entry.getKey();

				FlowNode flowNode = (FlowNode) this.process.getFlowElementMap().get(nodeId);

				ILocaleString lString = formatTips(flowNode,
						WfUtils.getPromptWordLocaleString("未能计算到所有入口线。", "DefaultPrecomputatorCmd_4", "bos-wf-engine"));

				this.addErrNodeResult(flowNode, "missinedge", lString, "");

				logger.info("汇聚节点" + flowNode.getName() + "(" + flowNode.getNumber() + ")未能计算到所有入口线。");
			}
		}

		// Attaches the shared result list, which also holds the items appended by type-specific
		// calculators.
		pcRecord.setPcrData(this.result);

		return pcRecord;
	}

	/**
	 * Builds a synthetic execution at the process's initial element from the bill, as if the
	 * process were about to start, and schedules it.
	 */
	private void initByProcDef() {

		/**
		 * DynamicObjectDataEntity实现VariableScope接口
		 */

		VariableScope variableScope = new BusinessModelVariableScope(this.billDym);

		// When no scheme was given, it is chosen by evaluating the definition's scheme filters
		// against the bill variables.
		if (this.schemeId == null) {

			this.schemeId = BpmnModelUtil.filterSchemeByProcdefId(commandContext, this.procDefId,variableScope);

		}

		BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModelBySchemeId(this.schemeId);

		// Falls back to the definition's process when no model exists for the scheme.
		if (bpmnModel != null) {

			this.process = bpmnModel.getMainProcess();
		} else {

			this.process = ProcessDefinitionUtil.getProcessByProcDefId(this.procDefId);
		}

		DynamicObject dym = this.billDym;

		PreComputatorExecutionEntityImpl preExecution = new PreComputatorExecutionEntityImpl();

		// This path runs only when procInstId is empty, so the instance-linked ids on the
		// synthetic execution carry that empty value.
		preExecution.setProcessInstanceId(this.procInstId);
		preExecution.setParentId(this.procInstId);
		preExecution.setSchemeId(this.schemeId);
		preExecution.setProcessDefinitionId(this.procDefId);
		preExecution.setSuperExecutionId(0L);
		preExecution.setRootProcessInstanceId(this.procInstId);

		String activityId = this.process.getInitialFlowElement().getId();

		preExecution.setActivityId(activityId);

		String key = BpmnModelUtil.getActivityNameMultiKey(activityId);

		ILocaleString nodeName = BpmnModelUtil.getMultiLangFieldValue(this.procInstId, key,
				this.process.getInitialFlowElement().getName());

		preExecution.setActivityName(nodeName);
		preExecution.setActive(true);
		preExecution.setBillExecution(false);

		preExecution.setScope(false);

		preExecution.setEventScope(false);
		preExecution.setMultiInstanceRoot(false);
		preExecution.setSuspensionState("1");
		preExecution.setCreateDate(WfUtils.now());
		// Creator and starter are taken from the current request's user.
		preExecution.setCreatorId(Long.valueOf(RequestContext.get().getUserId()));
		preExecution.setStartUserId(Long.valueOf(RequestContext.get().getUserId()));
		preExecution.setCountEnabled(false);
		preExecution.setEventSubscriptionCount(0);
		preExecution.setTaskCount(0);
		preExecution.setJobCount(0);
		preExecution.setTimerJobCount(0);
		preExecution.setSuspendedJobCount(0);
		preExecution.setDeadLetterJobCount(0);
		preExecution.setVariableCount(0);
		preExecution.setIdentityLinkCount(0);

		// The entity number is the bill type name, or empty when the bill has no type; it is also
		// used to derive the bill number.
		DynamicObjectType type = dym.getDynamicObjectType();
		String entityNumber = "";
		if (type != null) {
			entityNumber = dym.getDynamicObjectType().getName();
		}

		preExecution.setEntityNumber(entityNumber);

		preExecution.setTransientBill(dym);
		// The business key stays unset when the bill has no primary key value.
		if (dym.getPkValue() != null) {
			preExecution.setBusinessKey(dym.getPkValue().toString());
		}

		preExecution.setMainOrgId(0L);
		preExecution.setTestingPlanId(0L);

		preExecution.setBillNo(TaskBehaviorUtil.getTaskBillNo(entityNumber, dym));

		FlowNode flowNode = (FlowNode) process.getFlowElement(activityId);

		// Exposes the temp-variable map as the transient variable percomputation_ctx, the same
		// name the instance path uses.
		preExecution.setTransientVariable("percomputation_ctx", preExecution.getTempVariableMap());

		ContinueOperation throughOperation = new ContinueOperation(flowNode, preExecution, OPERATION_TYPE_THROUGH);

		if (!this.isContainsAgenda(throughOperation)) {

			agenda.add(throughOperation);
		}

		ProcessInstanceHelper processInstanceHelper = commandContext.getProcessEngineConfiguration()
				.getProcessInstanceHelper();

		// Evaluates the process-level variable definitions against this execution and stores them
		// as local variables. The through operation queued above does not run until
		// startPrecomputation.
		preExecution.setVariablesLocal(processInstanceHelper.processVariables(process.getVariables(), preExecution));

		// The synthetic execution acts as its own process instance.
		preExecution.setProcessInstance(preExecution);

		this.setExecutionRuntimeAttribute(preExecution);
	}

	/**
	 * Seeds the agenda from the running instance's child executions, with one through operation
	 * per distinct current activity, and restores counters for forks and joins already in
	 * progress.
	 */
	private void initByProcInst() {

		this.process = ProcessDefinitionUtil.getProcessByProcInstId(this.procInstId);

		List<ExecutionEntity> tmpExes = commandContext.getExecutionEntityManager()
				.findChildExecutionsByProcessInstanceId(this.procInstId);

		// Executions recorded in history as cancelled are excluded below; for a cancelled
		// YunzhijiaTask, the parent execution is excluded as well.
		List<HistoricActivityInstanceEntity> cancelActInsts = commandContext.getHistoricActivityInstanceEntityManager()
				.findByQueryFilters(new QFilter[] {
						new QFilter("processInstanceId","=",this.procInstId).and("executionType","=","cancel")
				}, "executionid,activitytype",null);

		Set<Long> cancelExe = new HashSet<>(16);

		if (cancelActInsts!=null) {

			for (HistoricActivityInstanceEntity i: cancelActInsts) {

				cancelExe.add(i.getExecutionId());

				if (YunzhijiaTask.class.getSimpleName().equals(i.getActivityType())) {

					ExecutionEntity e = commandContext.getExecutionEntityManager().findById(i.getExecutionId());

					if (e!=null) {
						cancelExe.add(e.getParentId());
					}
				}
			}
		}

		Map<String, NodeForkJoinModel> models = process.getForkJoinModels();

		// One temp-variable map is handed to every seeded execution.
		Map<String, NodeTempVariable> tempVariableMap = new HashMap<>();

		for (int i = 0; i < tmpExes.size(); i++) {

			ExecutionEntity e = tmpExes.get(i);

			// The execution whose id equals the process instance id supplies the record's runtime
			// attributes; this check runs before the filters below.
			if (WfUtils.isNotEmpty(e.getId()) && e.getId().equals(e.getProcessInstanceId())) {
				this.setExecutionRuntimeAttribute(e);
			}

			// Scope executions and cancelled executions are not used as starting points.
			if (e.isScope() || cancelExe.contains(e.getId())) {
				// 过滤上下文
				continue;
			} else {
				String actId = e.getActivityId();

				FlowNode flowNode = (FlowNode) process.getFlowElement(actId);

				if (flowNode == null) {
					continue;
				}

				// Boundary events, automatic tasks, inclusive gateways, and inactive AuditTask
				// nodes that are not YunzhijiaTask are not seeded.
				if (flowNode instanceof BoundaryEvent) {
					continue;
				}

				if (flowNode instanceof AutoTask) {
					continue;
				}

				if (flowNode instanceof InclusiveGateway) {
					continue;
				}

				if (!e.isActive() && !(flowNode instanceof YunzhijiaTask) && flowNode instanceof AuditTask) {
					continue;
				}

				// Only the first execution at an activity seeds it; later executions at the same
				// activity are dropped here.
				if(!prepareNode.add(actId)){
					continue;
				}

				NodeForkJoinModel fjModel = models.get(actId);

				PreComputatorExecutionEntityImpl preExecution = new PreComputatorExecutionEntityImpl(
						(ExecutionEntityImpl) e);

				// Each seeded execution gets auditNumber set to Consent before any flow condition
				// is evaluated on it.
				preExecution.setVariable("auditNumber", "Consent");

				if (fjModel != null) {

					// flow路由和模型信息
					String latestForkNodeId = fjModel.getLatestForkNode();

					// Inside a fork/join block, the enclosing join's counter is overwritten with
					// the number of paths still expected, measured from the block's latest fork.
					if (WfUtils.isNotEmpty(latestForkNodeId)) {
						flownodeIndexMap.put(fjModel.getLatestJoinNode(),
								getNoOfShouldSurvive(fjModel.getLatestJoinNode(),
										(FlowNode) process.getFlowElement(latestForkNodeId), preExecution, actId));

						joinNodeIds.add(fjModel.getLatestJoinNode());
					}

					// 作为fork节点
					if (fjModel.isForkNode()) {
						// putIfAbsent keeps a counter that was already set by an earlier execution
						// or by the latest-fork step above.
						flownodeIndexMap.putIfAbsent(fjModel.getPairJoinNodeId(), getNoOfShouldSurvive(
								fjModel.getPairJoinNodeId(), (FlowNode) process.getFlowElement(actId), preExecution, actId));

						joinNodeIds.add(fjModel.getPairJoinNodeId());
					}

					// 作为join节点
					if (fjModel.isJoinNode() && WfUtils.isEmpty(e.getCurrentTaskId())) {
						flownodeIndexMap.putIfAbsent(actId, getNoOfShouldSurvive(actId,
								(FlowNode) process.getFlowElement(fjModel.getPairForkNodeId()), preExecution, actId));

						joinNodeIds.add(actId);
						continue;
					}
				}

				preExecution.setTempVariableMap(tempVariableMap);

				preExecution.setTransientVariable("percomputation_ctx", preExecution.getTempVariableMap());

				ContinueOperation throughOperation = new ContinueOperation(flowNode, preExecution, OPERATION_TYPE_THROUGH);

				if (!this.isContainsAgenda(throughOperation)) {

					agenda.add(throughOperation);
				}
			}
		}
	}

	/**
	 * Counts how many incoming paths the join still expects. The stored survivor count for
	 * forkId$cycle$joinId is capped by the fork's usable outgoing flows, then reduced by the paths
	 * already arrived. Example: stored 3, three plain outgoing flows and 1 arrived gives 2; if 3
	 * had arrived, the difference would be 0 and 3 is kept.
	 */
	private Integer getNoOfShouldSurvive(String joinNodeId, FlowNode forkNode, ExecutionEntity execution,
			String currActid) {
		String forkNodeId = forkNode.getId();

		ExecutionEntity procinst = commandContext.getExecutionEntityManager().findById(execution.getProcessInstanceId());

		int cycle = ForkJoinUtils.getEnterForkCycle(forkNodeId, procinst);

		String joinFlag = forkNodeId + "$" + cycle + "$" + joinNodeId;

		Integer noOfShouldSurvive = (Integer) ForkJoinUtils.getNoOfShouldSurvive(joinFlag, procinst);

		Object noOfArrived = null;

		// Arrivals are read when the current node is not the fork, or when the fork passes again
		// after an inner rejection; otherwise nothing is subtracted.
		if (!forkNode.getId().equals(currActid) || "reject".equals(forkNode.getPassTypeAfterInnerReject())) {
			noOfArrived = ForkJoinUtils.getNoOfArrived(joinFlag, procinst);
		}

		Integer outGoSize = forkNode.getOutgoingFlows().size();

		// 出口线
		for (SequenceFlow sequenceFlow : forkNode.getOutgoingFlows()) {

			if (sequenceFlow.isDynamic()) {
				// 寻线时，动态体忽略
				outGoSize--;
			}

			// When the execution is at the fork itself, flows whose condition is false are not
			// counted.
			if (currActid.equals(forkNodeId) && !ConditionUtil.hasTrueCondition(sequenceFlow, execution)) {
				// 不满足条件，不计轮次
				outGoSize--;
			}
		}

		// If the stored value is missing, or there are fewer usable flows than stored, the flow
		// count is used.
		if (noOfShouldSurvive == null || outGoSize < noOfShouldSurvive) {
			noOfShouldSurvive = outGoSize;
		}

		// A zero remainder leaves the value unchanged instead of setting it to zero.
		if (noOfArrived != null) {

			Integer remaining = noOfShouldSurvive - (Integer) noOfArrived;

			if (remaining == 0) {
				noOfShouldSurvive = noOfShouldSurvive;
			} else {
				noOfShouldSurvive = remaining;
			}
		}

		return noOfShouldSurvive;
	}

	/**
	 * 导出流程当前的节点数据，设置到记录器中
	 * 
	 * @param e
	 */
	private void setExecutionRuntimeAttribute(ExecutionEntity e) {
		// The execution id recorded is the process instance id, not the id of the execution passed
		// in.
		this.pcRecord.setProcessInstanceId(e.getProcessInstanceId());
		this.pcRecord.setProcessDefinitionId(e.getProcessDefinitionId());
		this.pcRecord.setSchemeId(e.getSchemeId());
		this.pcRecord.setBusinessKey(e.getBusinessKey());
		this.pcRecord.setBillNo(e.getBillNo());
		this.pcRecord.setExecutionId(e.getProcessInstanceId());
		this.pcRecord.setActivityId(e.getActivityId());
		this.pcRecord.setActivityName(e.getActivityName());
	}

	/**
	 * 停止计算，上一个节点允许流转，但是下一节点不做计算
	 */
	protected Map<String, FlowNode> stopKey = new HashMap<>();

	/**
	 * Drains the agenda. Through operations are appended at the tail and leave operations are
	 * pushed at the head, so a node that may be left has its successors planned before any other
	 * pending node is processed. A join whose counter is still positive is discarded when it is
	 * polled.
	 */
	public void startPrecomputation(CommandContext commandContext) {

		while (!agenda.isEmpty()) {

			final ContinueOperation operation = agenda.poll();

			final FlowNode flowNode = operation.flowNode;

			logger.info(String.format("开始执行节点%s的%s类型的流转!", flowNode.getId(), operation.type));

			if (ForkJoinUtils.isJoinNode(flowNode) && flownodeIndexMap.containsKey(flowNode.getId())
					&& 0 < flownodeIndexMap.get(flowNode.getId())) {
				logger.info("不符合汇聚节点条件，抛弃！");
				continue;
			}

			// User, audit and YunzhijiaTask nodes get dedicated calculators that share this
			// command's state; other node types are handled by this instance.
			final IPercomputator computator = getPercomputator(flowNode);

			if(OPERATION_TYPE_LEAVE.equals(operation.type)){

				// Leave operations bypass the loop guard; only through operations are counted.
				computator.leave(commandContext, operation.execution, flowNode);

			}else {

			// The fourth pass through the same node ends that path. Counts 1 to 3 proceed; count 4
			// adds a tip, and the node is neither passed nor left.
			int time = getNodeCalcuTimes(flowNode);

			if (time > 3) {
				ILocaleString lString = formatTips(flowNode, WfUtils.getPromptWordLocaleString("重复多次计算，预测处于循环中，计算结束。",
						"DefaultPrecomputatorCmd_6", "bos-wf-engine"));
				this.addErrNodeResult(flowNode, "tip", lString, "");
				this.stopContinue();
				logger.info("节点" + flowNode.getName() + "(" + flowNode.getNumber() + ")重复多次计算，预测处于循环中，计算结束。");
				continue;
			}

			computator.through(commandContext, operation.execution, flowNode);

			// A node is left only if its calculator still allows leaving and the node was not
			// marked by stopCalculator; the check also consumes that mark.
			if (this.isContinueCalculator(flowNode, computator)) {

				this.planLeaveOperation(operation.execution, flowNode);
			}
		}
		}
	}

	/**
	 * Increments and returns the node's through count, starting at 1; counts persist for the whole
	 * run, so revisits through loops accumulate.
	 */
	private int getNodeCalcuTimes(FlowNode flowNode) {

		String nodeId = flowNode.getId();

		int time = 1;

		if (nodeCounterTimeMap.containsKey(nodeId)) {
			time = nodeCounterTimeMap.get(nodeId) + 1;
		}
		nodeCounterTimeMap.put(nodeId, time);
		return time;
	}

	/**
	 * 停止计算
	 * 
	 * @param flowNode
	 */
	public void stopCalculator(FlowNode flowNode) {
		// Marks are recorded only in the stop-when-first-approve model and never for nodes the run
		// was seeded from; a marked node is still passed through but is not left.
		if (MODEL_STOPWHENFIRSTAPPROVE.equals(this.model) && !this.prepareNode.contains(flowNode.getId())) {
			stopKey.put(flowNode.getId(), flowNode);
		}
	}

	/**
	 * 继续计算标记
	 * 
	 * @param flowNode
	 */
	public boolean isContinueCalculator(FlowNode flowNode, IPercomputator computator) {
		// remove both tests and clears the mark, so a node marked once is held back on one visit
		// only.
		return computator.isCanLeave() && stopKey.remove(flowNode.getId()) == null;
	}

	/**
	 * 获取后续节点，并加入到计算计划中
	 * 
	 * @param flowNode
	 */
	public void planThroughOperation(ExecutionEntity execution, FlowNode flowNode) {

		// Points the execution at the target node before it is queued.
		execution.setCurrentFlowElement(flowNode);

		ContinueOperation throughOperation = new ContinueOperation(flowNode, execution, OPERATION_TYPE_THROUGH);

		// At a join, the counter drops by one per arriving path, and the join is queued only when
		// the last expected path arrives. Example: with a counter of 2, the first arrival sets it
		// to 1; the second queues the join and removes its entry, so execute no longer reports it.
		if (ForkJoinUtils.isJoinNode(flowNode)
				&& this.process.getForkJoinModels().get(flowNode.getId()).isJoinNode()) {
			// 汇聚节点

			String joinNodeId = flowNode.getId();

			if (this.flownodeIndexMap.containsKey(joinNodeId)) {
				// 判断是否唯一到达主线。

				int index = this.flownodeIndexMap.get(joinNodeId);

				if (index == 1) {
					// 从map中删除汇聚节点
					if (this.isContainsAgenda(throughOperation)) {
						logger.info(String.format("汇聚节点%s已经被放入排期，这个是有问题的！", joinNodeId));
					} else {
						agenda.add(throughOperation);
					}

					this.flownodeIndexMap.remove(joinNodeId);

				} else {
					this.flownodeIndexMap.put(joinNodeId, --index);
				}
			} else {
				// A join with no counter cannot be released; a tip is recorded and the path ends
				// here.
				ILocaleString lString = formatTips(flowNode,
						WfUtils.getPromptWordLocaleString("未计算到入口线，计算结果加入该汇聚节点。", "DefaultPrecomputatorCmd_7", "bos-wf-engine"));
				this.addErrNodeResult(flowNode, "tip", lString, "");
				logger.info("汇聚节点" + flowNode.getName() + "(" + flowNode.getNumber() + ")未计算入口线，计算加入该汇聚节点。");
			}
		} else {

			// Ordinary targets are queued at the tail unless a through for the same node is
			// already pending.
			if (!this.isContainsAgenda(throughOperation)) {

				agenda.add(throughOperation);
			}
		}
	}

	/**
	 * 添加到计划中
	 * 
	 * @param execution
	 */
	public void planLeaveOperation(ExecutionEntity execution, FlowNode flowNode) {

		// Pushed to the head so the node's successors are computed next, before other queued
		// nodes.
		ContinueOperation leaveOperation = new ContinueOperation(flowNode, execution, OPERATION_TYPE_LEAVE);

		if (!this.isContainsAgenda(leaveOperation)) {

			this.agenda.addFirst(leaveOperation);
		}
	}

	/**
	 * Duplicates are judged by node and operation type only, not by execution, so a second branch
	 * that reaches a node whose through is still pending is dropped. Each call scans the agenda
	 * linearly.
	 */
	public boolean isContainsAgenda(ContinueOperation continueOperation) {

		Boolean flag = Boolean.FALSE;

		for (int i = 0; i < this.agenda.size(); i++) {
			ContinueOperation operation = this.agenda.get(i);

			if (operation.flowNode.equals(continueOperation.flowNode)
					&& operation.type.equals(continueOperation.type)) {
				flag = Boolean.TRUE;
				break;
			}
		}

		return flag;
	}

	/**
	 * 默认流转方式
	 */
	@Override
	public void through(CommandContext commandContext, ExecutionEntity execution, FlowNode flowNode) {

		// Default handling by node type. End events and unlisted types are recorded and stop the
		// path; the listed automatic types are recorded and may be left; a CallActivity is
		// recorded as skipped when its skip condition holds.
		String stencilType = flowNode.getType();

		switch (stencilType) {

			case "EndNoneEvent":
				addNodeResult(flowNode, Collections.emptyList(), "", STATUS_AUTONODE);
				this.stopContinue();
				break;

			case "StartSignalEvent":
			case "WaitTask":
			case "BroadcastTask":
			case "AutoTask":
			case "NotifyTask":
			case "InclusiveGateway":
			case "SSCApprove":
			case "SSCImageUpload":
			case "SSCImageUploadNew":
				PercomputatorUtils.addNodeDesc(flowNode.getId(), null, null, Collections.emptyList(), "byAuto",
						(PreComputatorExecutionEntityImpl) execution);
				addNodeResult(flowNode, Collections.emptyList(), "", STATUS_AUTONODE);
				break;

			case "CallActivity":

				// The skip condition is evaluated only for call activities the run was not seeded
				// from.
				if (!prepareNode.contains(flowNode.getId()) &&  ConditionUtil.isConditionAvailable(((CallActivity) flowNode).getSkipCondition())
						&& ConditionUtil.hasTrueCondition(((CallActivity) flowNode).getSkipCondition(), execution,
						"percomputator-isSkipCallActivity")) {
					this.setSkipResult(flowNode, Collections.emptyList(), execution);
				} else {
					addNodeResult(flowNode, Collections.emptyList(), "", STATUS_AUTONODE);
				}

				break;

			// Any type not listed is recorded as through and is not left.
			default:
				addNodeResult(flowNode, Collections.emptyList(), "", STATUS_THROUGH);
				this.stopContinue();
				break;
		}
	}

	@Override
	public void leave(CommandContext commandContext, ExecutionEntity execution, FlowNode flowNode) {

		// Computes the successors, records on each target which node it was reached from, and
		// plans a through operation for each.
		List<FlowNode> nextNodes = getNextNodes(commandContext, execution, flowNode);

		List<String> nextNodeId = new ArrayList<String>(nextNodes.size());

		String preNodeId = flowNode.getId();

		int i=1;

		for(FlowNode nextNode: nextNodes){

				// The temp-variable map is read from the execution for each target; the cast
				// requires every execution here to be a prediction execution.
				Map<String,NodeTempVariable> tempVariableMap = ((PreComputatorExecutionEntityImpl)execution).getTempVariableMap();

				NodeTempVariable var = tempVariableMap.containsKey(nextNode.getId())?tempVariableMap.get(nextNode.getId()):new NodeTempVariable();

				var.addPreNodeId(nextNode.getId(), preNodeId);

				tempVariableMap.put(nextNode.getId(), var);

				nextNodeId.add(nextNode.getId());

				// The first target continues on the current execution, and each further target
				// gets its own copy, so branches do not overwrite each other's current element.
				if(i>1){
					logger.info("多出口线，负责execution");
					ExecutionEntity exe = new PreComputatorExecutionEntityImpl((PreComputatorExecutionEntityImpl)execution);
					this.planThroughOperation(exe,nextNode);
				}else{
					this.planThroughOperation(execution, nextNode);
				}
				i++;
		}
		logger.info(String.format("获取到%s的后续节点%s，并放入排期", preNodeId,
				WfUtils.listToString(nextNodeId, ",")));

		// getNextNodes appended one edge item per returned target, so stepping back targets + 1
		// from the end reaches the item just before them. Example: 2 targets with 10 items gives
		// index 7.
		result.get(result.size() - nextNodes.size() - 1).setNextNodeId(nextNodeId);
	}

	/**
	 * 设置计算结果 跳过
	 * 
	 * @param flowNode
	 * @param participants
	 */
	public void setSkipResult(FlowElement flowNode, List<Long> participants,ExecutionEntity variableScope) {

		// Records the skip description on the prediction execution and adds a result item with
		// status skip.
		PercomputatorUtils.addNodeDesc(flowNode.getId(), null, null, Collections.emptyList(), "skip",
				(PreComputatorExecutionEntityImpl) variableScope);
		addNodeResult(flowNode, participants, "", STATUS_SKIP);
	}

	/**
	 * 获取后续节点
	 *
	 * @param flowNode
	 */
	public List<FlowNode> getNextNodes(CommandContext commandContext, ExecutionEntity execution, FlowNode flowNode) {

		// 获取出口线流转
		VariableScope variableScope = execution.getCurrentTask() == null ? execution : execution.getCurrentTask();

		logger.info(String.format("计算出口线Scope%s", variableScope));

		// Outgoing flows are resolved against the current task when one exists, otherwise against
		// the execution itself.
		List<SequenceFlow> outgoingSequenceFlows = PercomputatorUtils.getNodeOutgoingSequences(flowNode,variableScope,process);

		List<FlowNode> nextNodes = new ArrayList<FlowNode>(outgoingSequenceFlows.size());

		String preNodeId = flowNode.getId();

		int size = outgoingSequenceFlows.size();
		// With no usable outgoing flow, an error item is recorded and the path ends.
		if (size <= 0) {

			ILocaleString lString = formatTips(flowNode,
					WfUtils.getPromptWordLocaleString("未计算到出口线。", "DefaultPrecomputatorCmd_8", "bos-wf-engine"));

			this.addErrNodeResult(flowNode, "noneoutedge", lString, "");
			logger.info(lString.getLocaleValue());
			return nextNodes;
		}

		// More than one flow is allowed only at a fork node whose outSet is not leavewhenonlyone;
		// anywhere else this is recorded as an error and no target is followed.
		if (size > 1 && !(ForkJoinUtils.isForkNode(flowNode) && !"leavewhenonlyone".equals(flowNode.getOutSet()))) {

			ILocaleString lString = formatTips(flowNode,
					WfUtils.getPromptWordLocaleString("计算到多条出口线。", "DefaultPrecomputatorCmd_9", "bos-wf-engine"));
			this.addErrNodeResult(flowNode, "multioutedge", lString, "");
			logger.info(lString.getLocaleValue());
			return nextNodes;
		}

		logger.info(String.format("%s的出口线数目%s", preNodeId, size));

		Map<String, NodeForkJoinModel> models = this.process.getForkJoinModels();

		// Leaving a fork sets its paired join to expect one path per evaluated flow. Example:
		// three flows with true conditions set the join counter to 3.
		if (ForkJoinUtils.isForkNode(flowNode) && models.get(preNodeId).isForkNode()) {
			String joinNodeId = models.get(preNodeId).getPairJoinNodeId();

			// After an inner rejection that yields a single flow, an existing counter is kept so
			// that the rerun branch counts against it.
			if ("reject".equals(flowNode.getPassTypeAfterInnerReject()) && flownodeIndexMap.containsKey(joinNodeId)
					&& size == 1) {
				logger.info("驳回重走不重新设置汇聚标志");
			} else {
				flownodeIndexMap.put(joinNodeId, size);
				joinNodeIds.add(joinNodeId);
			}

			logger.info(String.format("节点%s汇聚入口数目%s", joinNodeId, flownodeIndexMap.get(joinNodeId)));
		}

		FlowNode firstNextNode = (FlowNode) outgoingSequenceFlows.get(0).getTargetFlowElement();
		// A join reached without having been registered in this run gets a counter from the
		// instance's stored survivor count, or, failing that, from its number of incoming flows.
		if (ForkJoinUtils.isJoinNode(firstNextNode) && !joinNodeIds.contains(firstNextNode.getId())) {
			// 负责preExecution中的cycle未计算
			String joinId = firstNextNode.getId();
			String forkNode = models.get(joinId).getPairForkNodeId();

			ExecutionEntity procinst = commandContext.getExecutionEntityManager()
					.findById(execution.getProcessInstanceId());

			int cycle = ForkJoinUtils.getEnterForkCycle(forkNode, procinst);

			String joinFlag = forkNode + "$" + cycle + "$" + joinId;
			Integer noOfShouldSurvive = (Integer) ForkJoinUtils.getNoOfShouldSurvive(joinFlag, procinst);

			if (noOfShouldSurvive == null) {
				noOfShouldSurvive = firstNextNode.getIncomingFlows().size();
			}

			flownodeIndexMap.put(joinId, noOfShouldSurvive);
			joinNodeIds.add(joinId);
		}

		for (SequenceFlow f : outgoingSequenceFlows) {
			nextNodes.add((FlowNode) f.getTargetFlowElement());

			logger.info(String.format("得到目标节点%s", f.getTargetFlowElement().getId()));

			// Each evaluated edge gets its own result item; leave relies on these items to locate
			// the node's own item.
			this.addNodeResult(f, Collections.emptyList(), "", STATUS_THROUGH);
		}
		return nextNodes;
	}

	/**
	 * 获取缓存实例
	 * 
	 * @param node
	 */
	public DefaultPrecomputatorCmd getPercomputator(FlowNode node) {

		// Calculators are cached per node type in the shared map; the first call for a type
		// creates one.
		String stencilType = node.getType();

		DefaultPrecomputatorCmd percomputator = percomputators.get(stencilType);

		if (percomputator == null) {

			switch (stencilType) {

				case "UserTask":

					percomputator = new UserTaskPercomputator(procInstId);

					break;

				case "AuditTask":

					percomputator = new AuditTaskPercomputator(procInstId);

					break;
				case "YunzhijiaTask":
					percomputator = new YzjTaskPercomputator(this.procInstId);
					break;

				// Other types are handled by this instance's own through and leave, with the leave
				// flag reset first.
				default:

					this.canLeave = true;
					return this;

			}

			percomputators.put(stencilType, percomputator);
		}

		// Rebinding on every call keeps cached calculators pointing at this command's current
		// state and resets their leave flag.
		percomputator.initPercomputatorProps(this);

		return percomputator;
	}

	/**
	 * 设置计算结果
	 * 
	 * @param node
	 * @param assignee
	 */
	public void addNodeResult(FlowElement node, List<Long> assignee, String auditConsent, String status) {

		// Normal item. Assignee names are resolved from the given ids, and the next-node list
		// stays empty until leave fills it.
		IPreComputorRecordItem item = new PreComputorRecordItem();

		item.setIsNormal(true);
		item.setNodeId(node.getId());
		item.setNodeName(WfUtils.getMultiLangValue(node.getName()));
		item.setAssignee(assignee);
		item.setAssigneeName(WfUtils.getILocaleUsersName(assignee));
		item.setAuditNumber(auditConsent);

		item.setNodeType(node.getType());

		item.setStatus(status);
		item.setBizIdentifyKey(node.getBizIdentifyKey());
		item.setNextNodeId(Collections.emptyList());

		logger.info(String.format("添加结果信息%s", SerializationUtils.toJsonString(item)));

		result.add(item);
	}

	/**
	 * 设置计算结果
	 * 
	 * @param node
	 * @param type
	 * @param msg
	 * @param exceptionMsg
	 */
	public void addErrNodeResult(FlowElement node, String type, ILocaleString msg, String exceptionMsg) {

		// Error items carry no node when the failure is not tied to one, as during initialization.
		IPreComputorRecordItem item = new PreComputorRecordItem();
		item.setIsNormal(false);

		if (node != null) {
			item.setNodeId(node.getId());
			item.setNodeName(WfUtils.getMultiLangValue(node.getName()));
		}

		item.setErrType(type);
		item.setErrMsg(msg);
		item.setExceptionMsg(exceptionMsg);
		item.setAssignee(Collections.emptyList());
		item.setNextNodeId(Collections.emptyList());
		logger.info(String.format("添加结果信息%s", SerializationUtils.toJsonString(item)));
		result.add(item);
	}

	/**
	 * Builds a per-language message made of the node name, its number in brackets, then the info
	 * text. Example: name A, number N1 and info X give A[N1]X.
	 */
	private ILocaleString formatTips(FlowNode flowNode, ILocaleString info) {

		String key = BpmnModelUtil.getActivityNameMultiKey(flowNode.getId());

		ILocaleString tip = BpmnModelUtil.getMultiLangFieldValue(this.procInstId, key, flowNode.getName());

		String nodeNumber = flowNode.getNumber();

		for (Lang lang : WfUtils.getSupportLangs()) {

			String langKey = lang.toString();

			tip.setItem(langKey, String.format("%s[%s]%s", tip.get(langKey), nodeNumber, info.get(langKey)));
		}

		return tip;
	}

	/**
	 * One agenda entry: a node, the execution it runs on, and whether it is to be passed through
	 * or left.
	 */
	static class ContinueOperation {
		protected FlowNode flowNode;
		protected ExecutionEntity execution;
		protected String type;

		public ContinueOperation(FlowNode flowNode, ExecutionEntity execution, String type){

			this.flowNode = flowNode;

			this.execution = execution;

			this.type = type;

		}
	}

	/**
	 * 计算结果
	 */
	protected List<IPreComputorRecordItem> result = new ArrayList<>();

	/**
	 * Per-instance leave flag; it is not shared with the calculators, each of which has its own.
	 */
	protected boolean canLeave = true;

	/**
	 * Same string as STATUS_THROUGH, but used as an operation type rather than a result status.
	 */
	public static final String OPERATION_TYPE_THROUGH = "through";

	public static final String OPERATION_TYPE_LEAVE = "leave";


}
