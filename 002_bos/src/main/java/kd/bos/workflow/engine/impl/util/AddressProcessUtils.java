/*
 * Chooses which process definition to start for a bill and operation, and attaches a bill to a
 * running business flow. address takes either the normal route or, when configured, the
 * organisation route, which falls back to the normal route for entities without a main
 * organisation. Both routes skip definitions that already have an unfinished instance for the same
 * business key, and both write their decision trace into one StringBuilder that address logs.
 * mountBizFlow first tries to join flows running on the bill's direct source bills, collecting one
 * MountResult per process instance and planning a convert operation on the agenda. Otherwise it
 * joins a running instance with the same batch number at the nearest node for the bill's entity.
 */
package kd.bos.workflow.engine.impl.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.StartEvent;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.model.ProcessDefinitionStartInfo;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManager;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;

/**
 * 流程的寻址的工具类
 */
public class AddressProcessUtils {

	private static Log logger = LogFactory.getLog(AddressProcessUtils.class);

	/**
	 * 作用：流程的寻址，根据单据和操作来选择启动的流程定义
	 * <p>
	 * 寻址的规则如下：1.单据和操作必须匹配
	 * 2.启动条件满足的流程优先，其次是没有启动条件的流程
	 * <p>
	 * 
	 * @param commandContext
	 * @param businessModel
	 * @param operation
	 * @param parentProcDefId
	 * @return 检查通过的流程定义
	 */
	public static ProcessDefinitionStartInfo address(CommandContext commandContext, DynamicObject businessModel,
			String operation,Long parentProcDefId) {
		// Every step appends its trace to sb, and the finally block logs it once. The trace is
		// therefore written whether a definition is found, none is found (null), or an exception
		// escapes.
		StringBuilder sb = new StringBuilder();
		ProcessDefinitionStartInfo processDefinitionInfo = null;
		try{
			sb.append(String.format("AddressProcess-start:args[%s,%s,%s,%s,%s];",businessModel.getDataEntityType().getName(),
					businessModel.getPkValue(),operation,parentProcDefId,WfConfigurationUtil.isFindTheOnlyProcess()));
			if(WfConfigurationUtil.isProcessAddressByOrg()) {
				sb.append(String.format("寻址类型：%s;;","PROCESSADDRESSBYORG"));
				processDefinitionInfo = findProcdefByOrg(commandContext,businessModel,operation,parentProcDefId,sb);
			}else {
				sb.append(String.format("寻址类型：%s;;","normal"));
				processDefinitionInfo = findAppropriateProcessDefinitionInfo(commandContext,businessModel,operation,parentProcDefId,sb);
			}
		}catch (Exception e) {
			// On failure the stack trace is added to the trace before the exception is rethrown,
			// so the logged text ends with the cause while the caller still receives the
			// exception.
			sb.append("\r\n").append(WfUtils.getExceptionStacktrace(e));
			throw e;
		}finally {
			logger.info(sb.toString());
		}
		return processDefinitionInfo;
	}

	/**
	 * Normal addressing, where business flows win over approval flows. The first business flow
	 * whose start condition holds is returned at once; failing that, the first unconditional
	 * business flow is returned after the loop. Approval flows are chosen only when no business
	 * flow qualifies, using the only-one rule below. Returns null when nothing qualifies.
	 */
	private static ProcessDefinitionStartInfo findAppropriateProcessDefinitionInfo(CommandContext commandContext,
			DynamicObject businessModel, String operation,Long parentProcDefId,StringBuilder sb) {
		String entityNumber = businessModel.getDataEntityType().getName();
		String businessKey = String.valueOf(businessModel.getPkValue());
		// These are the unfinished process instances (endTime is null) of this same business key.
		// Their definition ids are excluded below, so a definition is not started a second time
		// for the same bill.
		QFilter[] filters = new QFilter[] { new QFilter("businessKey", "=", businessKey),
				new QFilter("endTime", "is null", null) };
		List<HistoricProcessInstanceEntity> hiPorcInsts = commandContext.getHistoricProcessInstanceEntityManager()
				.findByQueryFilters(filters);
		Set<Long> procDefIds = new HashSet<>(hiPorcInsts.size());
		for (HistoricProcessInstanceEntity h : hiPorcInsts) {
			procDefIds.add(h.getProcessDefinitionId());
		}
		// Candidates are the latest enabled definitions for this entity and operation. An empty
		// list returns null before any condition is evaluated.
		List<ProcessDefinitionStartInfo> infos = commandContext.getProcessDefinitionEntityManager()
				.findLatestEnabledProcessDefinitions(entityNumber, operation,parentProcDefId);
		sb.append(String.format("工作流按照单据和操作过滤出流程[%s]个：",infos.size()));
		if (infos.isEmpty()) {
			return null;
		}
		boolean onlyOne = WfConfigurationUtil.isFindTheOnlyProcess();
		ProcessDefinitionStartInfo startInfo = null;
		ProcessDefinitionStartInfo startInfoWithCondition = null;
		List<ProcessDefinitionStartInfo> startInfos = new ArrayList<>(infos.size());
		List<ProcessDefinitionStartInfo> startInfoWithConditions = new ArrayList<>(infos.size());
		ProcessDefinitionStartInfo bizStartInfo = null;
		// One variable scope wraps the bill and is shared by every condition evaluation in the
		// loop.
		BusinessModelVariableScope bizScope = new BusinessModelVariableScope(businessModel);
		for (ProcessDefinitionStartInfo info : infos) {
			if(procDefIds.contains(info.getId())) {
				continue;
			}
			// For business flows, a true start condition returns immediately. Only the first
			// unconditional business flow is kept, and later unconditional ones are ignored.
			if (ModelType.BizFlow.name().equals(info.getProcessType())) {
				sb.append(String.format("业务流程[%s]的启动条件为[%s]，",info.getNumber(),info.getStartCondition()));
				if(WfUtils.isEmpty(info.getStartCondition())) {
					if(bizStartInfo == null) {
						sb.append(String.format("无条件启动的业务流程为[%s] ！",info.getNumber()));
						bizStartInfo = info;
					}
				}else {
					String key = String.format("BizFlow: %s: entityNumber: %s, businessKey: %s, operation: %s",
							"addressProcess", entityNumber, businessKey, operation);
					boolean ret = ConditionUtil.hasTrueCondition(info.getStartCondition(), bizScope, key);
					if (ret) {
						sb.append(String.format("满足启动条件的业务流程为[%s] ！",info.getNumber()));
						return info;
					}
				}
			} else {
				// Outside only-one mode the first approval flow with a true condition is final, so
				// later approval flows are not evaluated. In only-one mode every approval flow is
				// evaluated, so that a second match can be detected.
				if(startInfoWithCondition != null && !onlyOne) {
					continue;
				}
				sb.append(String.format("审批流程[%s]的启动条件为[%s]，",info.getNumber(),info.getStartCondition()));
				// For unconditional approval flows, startInfo keeps the first one and startInfos
				// collects all of them for the only-one count.
				if(WfUtils.isEmpty(info.getStartCondition())) {
					if(startInfo == null) {
						startInfo = info;
					}
					sb.append(String.format("无条件启动的审批流程加入[%s] ！",info.getNumber()));
					startInfos.add(info);
				}else {
					String key = String.format("AuditFlow: %s: entityNumber: %s, businessKey: %s, operation: %s",
							"addressProcess", entityNumber, businessKey, operation);
					boolean ret = ConditionUtil.hasTrueCondition(info.getStartCondition(), bizScope, key);
					if (ret) {
						// startInfoWithCondition keeps the first match for normal mode, while
						// startInfoWithConditions collects every match for only-one mode.
						if(startInfoWithCondition == null) {
							startInfoWithCondition = info;
						}
						sb.append("满足条件！");
						sb.append("添加流程[").append(info.getNumber()).append("]！");
						startInfoWithConditions.add(info);
					}else {
						sb.append("不满足条件！");
					}
				}
			}
		}
		// An unconditional business flow takes precedence over any approval flow, including one
		// whose start condition holds.
		if(bizStartInfo != null) {
			sb.append("存在无条件的业务流程，返回流程[").append(bizStartInfo.getNumber()).append("]！");
			return bizStartInfo;
		}
		// Only-one mode accepts a result only when it is unambiguous: exactly one condition match,
		// or no match and exactly one unconditional flow. For example, two matches give null, and
		// zero matches with two unconditional flows also give null. Zero matches with one
		// unconditional flow return that flow.
		if(onlyOne) {
			sb.append(String.format("现在寻址模式为“唯一流程”，满足条件的流程有[%s]个，没有条件的流程[%s]个；",
					startInfoWithConditions.size(),startInfos.size()));
			if (startInfoWithConditions.size() == 1) {
				return startInfoWithConditions.get(0);
			} else {
				if (startInfoWithConditions.isEmpty() &&
						startInfos.size() == 1) {
					return startInfos.get(0);
				}
			}
			sb.append("没有找到流程 ！");
			return null;
		}else {
			sb.append(String.format("现在寻址模式不是“唯一流程”，满足条件的流程有[%s]个，没有条件的流程[%s]个；",
					startInfoWithConditions.size(),startInfos.size()));
			// Normal mode returns the first condition match, else the first unconditional flow,
			// else null.
			return startInfoWithCondition != null ? startInfoWithCondition : startInfo;
		}
	}
	
	/**
	 * Organisation addressing groups the candidates by owning organisation: the bill's main
	 * organisation first, then its superior organisations. Only the first group that holds any
	 * candidate is evaluated. Entities that are not bill types, or that have no main organisation
	 * field, use findAppropriateProcessDefinitionInfo with the same trace builder. Business and
	 * approval flows are not told apart on this route.
	 */
	private static ProcessDefinitionStartInfo findProcdefByOrg(CommandContext commandContext,
			DynamicObject businessModel, String operation, Long parentProcDefId, StringBuilder sb) {
		ProcessDefinitionStartInfo processDefinition = null;
		IDataEntityType dt = businessModel.getDataEntityType();
		String businessKey = String.valueOf(businessModel.getPkValue());
		QFilter[] filters = new QFilter[] { new QFilter("businessKey", "=", businessKey),
				new QFilter("endTime", "is null", null) };
		List<HistoricProcessInstanceEntity> hiPorcInsts = commandContext.getHistoricProcessInstanceEntityManager()
				.findByQueryFilters(filters);
		Set<Long> procDefIds = new HashSet<>(hiPorcInsts.size());
		for (HistoricProcessInstanceEntity h : hiPorcInsts) {
			procDefIds.add(h.getProcessDefinitionId());
		}
		String entityNumber = dt.getName();
		String mainOrgFieldNumber = "";
		// The assignment inside the condition stores the main organisation field name for the
		// branch below. It is only evaluated when dt is a BillEntityType.
		if (dt instanceof BillEntityType
				&& WfUtils.isNotEmpty(mainOrgFieldNumber = ((BillEntityType) dt).getMainOrg())) {
			BusinessModelVariableScope bizScope = new BusinessModelVariableScope(businessModel);
			MainOrgProp orgProp = (MainOrgProp) ((BillEntityType) dt).getProperty(mainOrgFieldNumber);
			// Superior organisations are looked up under the property's organisation function, or
			// under "15" when the property declares none.
			String orgFunc = orgProp.getOrgFunc();
			if(WfUtils.isEmpty(orgFunc)) {
				orgFunc = "15";
			}
			DynamicObject billMainOrg = businessModel.getDynamicObject(orgProp);
			// The cast requires the main organisation referenced by the bill to have a Long
			// primary key.
			Long billMainOrgId = (Long) billMainOrg.getPkValue();
			sb.append(String.format("主组织字段[%s]id[%s]；",mainOrgFieldNumber,orgFunc));
			List<Long> parentIds = OrgUnitServiceHelper.getAllSuperiorOrgs(orgFunc, billMainOrgId);
			sb.append(String.format("获取上级组织[%s]；", WfUtils.listToString(parentIds,",")));
			List<ProcessDefinitionStartInfo> startInfos = commandContext.getProcessDefinitionEntityManager()
					.findLatestEnabledProcessDefinitions(entityNumber, operation, parentProcDefId);
			// Insertion order decides priority: the bill's own organisation comes first, then the
			// superior ids in reverse of the order they were returned. For example, own org 100
			// with superiors [10, 1] gives the group order 100, 1, 10. Every group starts empty.
			LinkedHashMap<Long, List<ProcessDefinitionStartInfo>> orgGroupProcdefs = 
					new LinkedHashMap<Long, List<ProcessDefinitionStartInfo>>(startInfos.size() + 1);
			orgGroupProcdefs.put(billMainOrgId, new ArrayList<>());
			for(int i=parentIds.size()-1;i >= 0;i--) {
				Long parentOrgId = parentIds.get(i);
				orgGroupProcdefs.put(parentOrgId, new ArrayList<>());
			}
			sb.append(String.format("工作流按照单据和操作过滤出流程[%s]个：",startInfos.size()));
			for(ProcessDefinitionStartInfo psi : startInfos) {
				if(procDefIds.contains(psi.getId())) {
					continue;
				}
				// A definition whose organisation is neither the bill's own nor one of its
				// superiors has no group and is dropped. Definitions with an unfinished instance
				// for this business key are skipped, as on the normal route.
				Long orgId = psi.getOrgId();
				sb.append(String.format("{组织id[%s]-流程定义[%s]}，",orgId,psi.getNumber()));
				List<ProcessDefinitionStartInfo> procdefs = orgGroupProcdefs.get(orgId);
				if(procdefs != null) {
					procdefs.add(psi);
				}
			}
			List<ProcessDefinitionStartInfo> meetStartConditionProcdefs = new ArrayList<>();
			List<ProcessDefinitionStartInfo> noStartConditionProcdefs = new ArrayList<>();
			// Groups are visited in priority order, and the loop ends at the first non-empty group
			// whether or not any of its definitions qualify. Later groups are not consulted. For
			// example, if group 100 is empty and group 1 holds only a definition whose condition
			// is false, the result is null even when group 10 holds an unconditional definition.
			for(Map.Entry<Long,List<ProcessDefinitionStartInfo>> procdefsEntry : orgGroupProcdefs.entrySet()) {
				List<ProcessDefinitionStartInfo> procdefs = procdefsEntry.getValue();
				sb.append(String.format("计算[%s]组：", procdefsEntry.getKey()));
				if (!procdefs.isEmpty()) {
					for (ProcessDefinitionStartInfo info : procdefs) {
						String startCondition = info.getStartCondition();
						sb.append(String.format("流程[%s]的启动条件为[%s]，",info.getNumber(),startCondition));
						if(WfUtils.isEmpty(startCondition)) {
							noStartConditionProcdefs.add(info);
							sb.append("添加到无启动条件流程聚合中；");
						}else {
							String key = String.format("AuditFlow: %s: entityNumber: %s, businessKey: %s, operation: %s",
									"addressProcess", entityNumber, businessKey, operation);
							boolean ret = ConditionUtil.hasTrueCondition(startCondition, bizScope, key);
							if (ret) {
								sb.append("条件正确，");
								// A second condition match is added and then ends the scan,
								// leaving two matches, which the only-one check below rejects.
								// Outside only-one mode the first match ends the scan at once, so
								// at most one match is collected. Unconditional definitions met
								// before the break still accumulate.
								if(!meetStartConditionProcdefs.isEmpty()) {
									meetStartConditionProcdefs.add(info);
									sb.append(String.format("满足条件的流程成现在不为空，流程[%s]添加进来；直接跳出循环！",info.getNumber()));
									break;
								}
								meetStartConditionProcdefs.add(info);
								sb.append(String.format("满足条件的流程成现在为空，流程[%s]添加进来；",info.getNumber()));
								if(!WfConfigurationUtil.isFindTheOnlyProcess()) {
									sb.append("不是“唯一流程”，直接跳出循环！");
									break;
								}
							}else {
								sb.append("不满足条件！");
							}
						}
					}
					break;
				}
			}
			// The decision mirrors the normal route. In only-one mode it needs a single condition
			// match, or no match and a single unconditional definition. Otherwise it takes the
			// first match, then the first unconditional definition. processDefinition stays null
			// when neither case applies.
			if (WfConfigurationUtil.isFindTheOnlyProcess()) {
				sb.append(String.format("现在寻址模式为“唯一流程”，满足条件的流程有[%s]个，没有条件的流程[%s]个；",
						meetStartConditionProcdefs.size(),noStartConditionProcdefs.size()));
				if (meetStartConditionProcdefs.size() == 1) {
					processDefinition = meetStartConditionProcdefs.get(0);
				} else {
					if (meetStartConditionProcdefs.isEmpty() &&
							noStartConditionProcdefs.size() == 1) {
						processDefinition = noStartConditionProcdefs.get(0);
					}
				}
			} else {
				sb.append(String.format("现在寻址模式不是“唯一流程”，满足条件的流程有[%s]个，没有条件的流程[%s]个；",
						meetStartConditionProcdefs.size(),noStartConditionProcdefs.size()));
				if (!meetStartConditionProcdefs.isEmpty()) {
					processDefinition = meetStartConditionProcdefs.get(0);
				}else if(!noStartConditionProcdefs.isEmpty()) {
					processDefinition = noStartConditionProcdefs.get(0);
				}
			}
			sb.append(String.format("最终得到流程[%s]!",processDefinition == null ? "空" : processDefinition.getNumber()));
			return processDefinition;
		} else {
			sb.append(String.format("当前实体[%s]中没有主组织字段，按照以前方法寻址！",dt.getName()));
			return findAppropriateProcessDefinitionInfo(commandContext, businessModel, operation, parentProcDefId, sb);
		}
	}
	
	/**
	 * Attaches the bill to a business flow and returns TRUE when attached. A bill that already has
	 * a business-flow execution is left alone and gets false. Bills with direct source bills go
	 * through mountBizFlowBySrcBill, which may also return null; bills without them go through the
	 * batch-number route. Any exception is logged and becomes FALSE, for example a non-numeric
	 * business key on the source route.
	 */
	public static Boolean mountBizFlow(CommandContext commandContext, String entityNumber, String businessKey,String operation, Map<String, Object> variables) {
		try {
			QFilter[] filters = new QFilter[] { new QFilter("businessKey", "=", businessKey),
					new QFilter("processtype", "=", ModelType.BizFlow.name()) };
			if (QueryServiceHelper.exists("wf_execution", filters)) {
				logger.info(String.format("mountBizFlow: entityNumber:_%s_ businessKey:_%s_ is in process", entityNumber, businessKey));
				return false;
			}
			Map<String , Set<String>> srcBillIds = BizFlowUtil.getDirectSourceBillIdsWithNumber(entityNumber, businessKey);
			// The source bill ids are grouped by entity number and flattened later; an empty map
			// means the bill has no direct source bill.
			if(!srcBillIds.isEmpty()) {
				logger.info(String.format("mountBizFlow: entityNumber:_%s_ businessKey:_%s_ mountBySrcBill:%s",entityNumber,businessKey,srcBillIds));
				return mountBizFlowBySrcBill(commandContext, entityNumber, businessKey, operation, variables, srcBillIds);
			}else {
				logger.info(String.format("mountBizFlow: entityNumber:_%s_ businessKey:_%s_ mountByBatchNumber operation:_%s_",entityNumber,businessKey,operation));
				return mountBizFlowByBatchNumber(commandContext, entityNumber, businessKey, operation);
			}
		}catch (Exception e) {
			logger.info(String.format("moutBizFlow failed! %s",WfUtils.getExceptionStacktrace(e)));
		}
	    return Boolean.FALSE;
	}

	private static Boolean mountBizFlowBySrcBill(CommandContext commandContext, String entityNumber, String businessKey,String operation, Map<String, Object> variables, Map<String,Set<String>> srcBillIds) {
		// 首先查找源
		if(srcBillIds.isEmpty()) {
			logger.info(String.format("no source bill exist %s %s",entityNumber,businessKey));
			return false;
		}
		Set<String> sourcePks = new HashSet<>();
		for(Set<String> srcPks : srcBillIds.values()) {
			sourcePks.addAll(srcPks);
		}
		ExecutionEntityManager execMgr = commandContext.getExecutionEntityManager();
		Set<String> params = new HashSet<>(sourcePks);
		// Only plain business-flow executions on the source bills are wanted, so scope, bill and
		// multi-instance root executions are excluded.
		QFilter[] filters = new QFilter[] { new QFilter("businessKey", "in", params), 
			new QFilter("scope", "=", false),
			new QFilter("billexecution", "=", false),
			new QFilter("multiInstanceRoot", "=", false),
			new QFilter("processtype", "=", ModelType.BizFlow.name()) };
		List<ExecutionEntity> execs = execMgr.findByQueryFilters(filters);
		if (execs.isEmpty()) {
			logger.info(String.format("no current execution is related to srcBill[%s] for current and dest bill[ %s %s]!",
					WfUtils.listToString(sourcePks,","), entityNumber, businessKey));
			return false;
		}
		// The operation is written into the caller's variables map, which is later passed to every
		// planned convert operation.
		variables.put("_operation_", operation);
		TaskEntityManager taskEntityManager = commandContext.getTaskEntityManager();
		StringBuilder sourceEntitys = new StringBuilder();
		// 收集需要协调的execution id
		Map<Long, MountResult> mountExecutionIds = new HashMap<>(8);
		for (ExecutionEntity entity : execs) {
			sourceEntitys.append(entity.getEntityNumber()).append(",");
			// 只有当前任务存在、未删除且执行类型为手工下推时，才按任务节点来判断
			TaskEntity task = taskEntityManager.findById(entity.getCurrentTaskId());
			if(task ==null || task.isDeleted() || !"manualpush".equals(task.getExecutionType())) {
				logger.info(String.format("task is null or deleted or executionType is not manualpush! %s %s",entity.getId(),entity.getCurrentTaskId()));
				// Without a usable manual-push task, the execution is judged by its current
				// activity through existPatch, because a null task id selects the path route.
				collectToMountResult(mountExecutionIds, entity,null, entityNumber,businessKey,sourcePks);
			}else {
				BpmnModel bpmn = ProcessDefinitionUtil.getBpmnModel(entity.getProcessDefinitionId(), entity.getProcessInstanceId());
				// The task's definition key is looked up in this instance's model, and the element
				// is cast to BillTask.
				BillTask elem = (BillTask) bpmn.getFlowElement(task.getTaskDefinitionKey());
				// 任务节点的实体号和现在执行的单据类型一样时，才继续后续的操作
				boolean continueFlow = elem != null && entityNumber.equalsIgnoreCase(elem.getEntityNumber());
				if(elem != null && !continueFlow) {
					// An element for a different entity still goes to the path route, so the
					// instance can be joined when existPatch finds the target bill elsewhere in
					// it.
					collectToMountResult(mountExecutionIds, entity, null, entityNumber, businessKey,sourcePks);
					logger.info(String.format("task or actinst is not suitable for mount.req[%s %s],elem[%s %s] task[%s] actId[%s]",
							entityNumber,operation,elem.getEntityNumber(),elem.getOperationStr(),entity.getCurrentTaskId(),entity.getId()));
				}else {
					//这种方式标识是通过源单据来进行判断的，
					if (elem != null) {
						//只接受配置了操作的任务
						if (elem.getOperationStr() != null && Arrays.asList(elem.getOperationStr().split(",")).contains(operation)) {
							String srcEntityNumber = elem.getSourceEntityNumber();
							// Both Long.valueOf calls require numeric business keys. The task
							// route is taken only if the bill tracker lists this bill, under its
							// own entity number, as a target of the execution's bill. Otherwise
							// nothing is collected for this execution.
							Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills(srcEntityNumber, new Long[] { Long.valueOf(entity.getBusinessKey()) });// 这里确定是key只有一个
							for (Map.Entry<String, HashSet<Long>> entry : targetBills.entrySet()) {
								if (entityNumber.equals(entry.getKey()) && entry.getValue().contains(Long.valueOf(businessKey))) {
									collectToMountResult(mountExecutionIds, entity, task.getId(),entityNumber, businessKey,sourcePks);
									break;
								}
							}
						} else {
							logger.info(String.format("the operation is not equals[%s %s][%s]", entityNumber,operation,businessKey));
							// A manual-push task that does not handle this operation registers an
							// empty result, so the instance counts as waiting.
							collectWaitMountResult(mountExecutionIds,entity);
						}
					}else {
						logger.info(String.format("the sourcentrynumber is null [%s %s][%s]", entityNumber,operation,businessKey));
					}
				}
			}
		}
		// The result starts as FALSE while nothing has been collected. It becomes TRUE once any
		// instance moves on, and null once an instance cannot move on while none has yet; a later
		// success still replaces null with TRUE. For example, results [empty, task-route] give
		// null and then TRUE, while [task-route, empty] stays TRUE.
		Boolean ret = Boolean.FALSE;
		Set<Map.Entry<Long, MountResult>> set = mountExecutionIds.entrySet();
		ExecutionEntity t = null;
		for (Map.Entry<Long, MountResult> entry : set) {
			MountResult result = entry.getValue();
			// Within one instance the task route is preferred over the path route. Either route is
			// used only when WfUtils.exist accepts the chosen execution's entity number and
			// business key.
			if ((t = result.getCurTaskExecution()) != null && WfUtils.exist(t.getEntityNumber(), t.getBusinessKey())) {
				planExecutionConvertOperationBySourceExec(entityNumber,businessKey, operation, variables, result.getCurTaskExecution(), result.getTaskExecutionIds());
				logger.info(String.format("mountBizFlowByTask: entityNumber:_%s_ businessKey:_%s_ operation:_%s_ executionId:%s",entityNumber, businessKey, operation,
						result.getCurTaskExecution().getId()));
				if(!Boolean.TRUE.equals(ret)) {
					ret = Boolean.TRUE;
				}
			} else if ((t = result.getCurExecution()) != null&& WfUtils.exist(t.getEntityNumber(), t.getBusinessKey())) {
				planExecutionConvertOperationBySourceExec(entityNumber,businessKey, operation, variables, result.getCurExecution(), result.getExecutionIds());
				logger.info(String.format("mountBizFlowByPath: entityNumber:_%s_ businessKey:_%s_ operation:_%s_ executionId:%s",entityNumber, businessKey, operation,
						result.getCurExecution().getId()));
				if(!Boolean.TRUE.equals(ret)) {
					ret = Boolean.TRUE;
				}
			}else if(ret != null && !ret) {
				ret = null;
			}
		}
		return ret;
	}
	
	/**
	 * 这个方法负责进行流程流动
	 * @param entityNumber 
	 * @param businessKey
	 * @param operation
	 * @param variables
	 * @param execution
	 * @param executionIds
	 */
	private static void planExecutionConvertOperationBySourceExec(String entityNumber,String businessKey,
			String operation,Map<String,Object> variables, ExecutionEntity execution,Set<Long> executionIds) {
		// A null execution is ignored. The collected ids become the comma-joined transient
		// variable upExecutions, and the convert operation is planned on the agenda for this
		// single business key.
		if(execution!= null) {
			execution.setTransientVariable("upExecutions",WfUtils.listToString(executionIds, ","));
			Set<String> businessKeys = new HashSet<>(1);
			businessKeys.add(businessKey);
			Context.getAgenda().planExecutionConvertOperation(execution, entityNumber, businessKeys, variables);
		}
	}

	/**
	 * Records an execution under its process instance: a non-empty task id puts it on the task
	 * route, otherwise existPatch decides whether it goes on the path route. When neither applies,
	 * the result is still stored, possibly empty, so the instance is reported as waiting. Later
	 * executions of the same instance replace the current execution but add to its id set.
	 */
	private static void collectToMountResult(Map<Long, MountResult> mountExecutionIds, ExecutionEntity entity, Long taskId,
			String tagEntityNumber,String tagBusinessKey, Set<String> sourcePks) {
		if(entity == null) {
			return;
		}
		MountResult ret = mountExecutionIds.get(entity.getProcessInstanceId());
		if(ret == null) {
			ret = new MountResult();
		}
		if(WfUtils.isNotEmpty(taskId)) {
			//挂在任务上
			ret.addTaskExecution(entity);
		}else if(existPatch(entity, tagEntityNumber,tagBusinessKey)) {
			//在流程中有补录过程
			ret.addExecution(entity);
		}else {
			logger.info(String.format("srcBill[%s] is in bizflow,wait a moment for targetBill[%s][%s].",
					WfUtils.listToString(sourcePks,","), tagEntityNumber, tagBusinessKey));
		}
		mountExecutionIds.put(entity.getProcessInstanceId(), ret);
	}
	
	/**
	 * Registers an empty result for the instance unless one already exists, keeping any result
	 * collected earlier. The instance then counts as collected without a route.
	 */
	private static void collectWaitMountResult(Map<Long, MountResult> mountExecutionIds, ExecutionEntity entity) {
		if(entity == null) {
			return;
		}
		MountResult ret = mountExecutionIds.get(entity.getProcessInstanceId());
		if(ret == null) {
			ret = new MountResult();
		}
		mountExecutionIds.put(entity.getProcessInstanceId(), ret);
	}

	/**
	 * 判断当前节点是否是目标单据的单据节点，或者目标单据已经出现在流程的节点历史中
	 * @param entity 当前执行的execution
	 * @param entityNumber 合并节点的实体号
	 * @param tagBusinessKey 合并节点的业务主键
	 * @return 是否存在
	 */
	private static boolean existPatch(ExecutionEntity entity, String entityNumber, String tagBusinessKey) {
		// The model is resolved by process instance id alone. The first test holds when the
		// current activity is a bill node for the target entity (compared case-insensitively)
		// whose comma-separated source entities list the execution's entity exactly. Otherwise the
		// instance's historic activities are searched for the target business key.
		BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(null,entity.getProcessInstanceId());
		if(bpmnModel != null) {
			FlowElement elem = bpmnModel.getFlowElement(entity.getActivityId());
			if(elem instanceof BillTask) {
				BillTask target = (BillTask) elem;
				if((target.getEntityNumber() != null)
						&& target.getEntityNumber().equalsIgnoreCase(entityNumber)
					&& (target.getSourceEntityNumber() != null)
						&& Arrays.asList(target.getSourceEntityNumber().split(",")).contains(entity.getEntityNumber())) {
					return true;
				}
			}
		}
		QFilter[] filters = new QFilter[] { new QFilter("processInstanceId", "=", entity.getProcessInstanceId()),
				new QFilter("businessKey", "=", tagBusinessKey)};
		return Context.getCommandContext().getHistoricActivityInstanceEntityManager().exist(filters);
	}

	/**
	 * On the batch-number route, candidate definitions arrive in priority order from
	 * findAppropriateBizFlowProcDefInfos. The first one whose batch-number expression yields a
	 * non-empty value and has a running instance with that value wins. The bill is then attached
	 * at the nearest node for its entity. Returns false when there is no candidate, no instance or
	 * no matching node.
	 */
	private static boolean mountBizFlowByBatchNumber(CommandContext commandContext, String entityNumber,
			String businessKey, String operation) {
		if (entityNumber == null || operation == null) {
			logger.info(String.format("entityNumber or operation is null! %s", businessKey));
			return false;
		}
		List<ProcessDefinitionStartInfo> infos = findAppropriateBizFlowProcDefInfos(commandContext, entityNumber, businessKey, operation);
		if(infos.isEmpty()) {
			logger.info(String.format("no appropriate bizFlow! %s", businessKey));
			return false;
		}
		ExecutionEntity processInstance = null;
		// The bill is loaded once, and its scope is reused to evaluate every definition's
		// batch-number expression.
		DynamicObject dynamicObject = WfUtils.findBusinessObject(businessKey, entityNumber);
		BusinessModelVariableScope bizScope = new BusinessModelVariableScope(dynamicObject);
		for(ProcessDefinitionStartInfo info : infos) {
			String batchNumber = BizFlowUtil.parseBatchNumberValue(bizScope, info.getBatchNumber());
			if (!WfUtils.isNotEmpty(batchNumber)) {
				//批号取值为空，则跳过该流程定义
				continue;
			}
			logger.info(String.format("mountBizFlow: findSameBatchNumberProcessInstance: entityNumber:_%s_ businessKey:_%s_ operation:_%s_, batchNumber:_%s_",
					entityNumber, businessKey, operation, batchNumber));
			processInstance = getSameBatchNumberProcessInstance(commandContext, batchNumber, entityNumber,
					info.getId());
			if(processInstance != null) {
				break;
			}
		}
		if(processInstance != null) {
			// 流程找到以后，那么需要找到流程附着的节点
			FlowNode target = findMountNode(entityNumber, processInstance);
			if (target == null) {
				logger.info(String.format("%s & %s can not found!", entityNumber, operation));
				return false;
			}
			// The branch for this bill is created at the target node. The operation is stored as a
			// local variable only when that branch has a parent that is a bill execution.
			ExecutionEntity brachExec = BizFlowUtil.createBillExecutionAndContinue(commandContext, processInstance, target, entityNumber, businessKey);
			if (brachExec != null && brachExec.getParent() != null && brachExec.getParent().isBillExecution()) {
				brachExec.getParent().setVariableLocal("_operation_", operation);
			}
			logger.info(String.format("mount-by-batchNumber,procinstid:_%s_,entitynumber:_%s_,businesskey:_%s_,nodeId:_%s_",
					processInstance.getId(), entityNumber,businessKey, target.getId()));
			return true;
		}
		return false;
	}

	/**
	 * Only targets of sequence flows are compared, so the start event itself is never returned. A
	 * node is compared each time it is reached but queued only once. Returns null when no
	 * reachable node carries the entity number. The model is resolved from the definition, scheme
	 * and instance ids, and the first StartEvent of the main process is the root.
	 */
	private static FlowNode findMountNode(String entityNumber, ExecutionEntity processInstance) {
		BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(processInstance.getProcessDefinitionId(),
				processInstance.getSchemeId(), processInstance.getProcessInstanceId());
		Queue<FlowNode> queue = new LinkedList<>();
		// Breadth-first search from the first start event. The node returned is the nearest one,
		// by flow distance, whose entity matches. Nodes are marked as visited, so each node is
		// queued at most once.
		StartEvent startEvent = bpmnModel.getMainProcess().findFlowElementsOfType(StartEvent.class).get(0);
		Set<FlowNode> visited = new HashSet<>();
		visited.add(startEvent);
		queue.offer(startEvent);
		while (!queue.isEmpty()) {
			FlowNode flowNode = queue.poll();
			List<SequenceFlow> outgoingFlows = flowNode.getOutgoingFlows();
			for (SequenceFlow flow : outgoingFlows) {
				FlowElement targetElement = flow.getTargetFlowElement();
				if (targetElement instanceof FlowNode) {
					FlowNode node = (FlowNode) targetElement;
					String nodeEntityNumber = getEntityNumber(node);
					// The entity number is compared case-sensitively here, unlike the bill-node
					// checks in existPatch.
					if (entityNumber.equals(nodeEntityNumber)) {
						return node;
					}
					if (visited.add(node)) {
						queue.add(node);
					}
				}
			}
		}
		return null;
	}

	/**
	 * User tasks and call activities carry the entity number directly. Auto tasks carry an entity
	 * id, which is resolved to a name through the metadata cache. Any other element, or a null
	 * metadata result, yields null, which never equals the requested entity number.
	 */
	private static String getEntityNumber(FlowElement element) {
		if (element instanceof UserTask) {
			return ((UserTask) element).getEntityNumber();
		} else if (element instanceof CallActivity) {
			return ((CallActivity) element).getEntityNumber();
		} else if (element instanceof AutoTask) {
			AutoTask autoTask = (AutoTask) element;
			MainEntityType entity = EntityMetadataCache.getDataEntityTypeById(autoTask.getEntityId());
			return entity != null ? entity.getName() : null;
		}
		return null;
	}

	/**
	 * Finds the running instances (scope executions) of one definition for this entity and batch
	 * number. Returns the most recently created one, or null when there is none.
	 */
	private static ExecutionEntity getSameBatchNumberProcessInstance(CommandContext commandContext, String batchNumber,
			String entityNumber, Long procDefId) {
		ExecutionEntityManager entityManager = commandContext.getExecutionEntityManager();
		EntityQueryBuilder<ExecutionEntity> queryBuilder = entityManager.createQueryBuilder();
		queryBuilder.addFilter("processDefinitionId", procDefId);
		queryBuilder.addFilter("entityNumber", entityNumber);
		queryBuilder.addFilter("batchnumber", batchNumber);
		queryBuilder.addFilter("scope", true);
		queryBuilder.orderBy(String.format("%s desc", "createDate"));
		List<ExecutionEntity> result = entityManager.findByQueryBuilder(queryBuilder);
		if (result.isEmpty()) {
			logger.info(String.format("no same batchNumber execution! %s", batchNumber));
			return null;
		}
		return result.get(0);
	}

	/**
	 * 获取合适的流程定义，按照优先级获取，优先级如下：1.用bizScope 过滤，满足启动条件的流程定义
	 * 2.启动条件为空的流程定义
	 * 
	 * @param commandContext
	 * @param entityNumber
	 * @param businessKey
	 * @param operation
	 * @return
	 */
	private static List<ProcessDefinitionStartInfo> findAppropriateBizFlowProcDefInfos(CommandContext commandContext, String entityNumber,
			String businessKey, String operation) {
		// Condition matches come first in definition order, followed by the unconditional
		// definitions; definitions whose condition is false are dropped. For example, definitions
		// A (true), B (empty), C (false) and D (true) give [A, D, B]. An empty query result
		// returns an empty list.
		List<ProcessDefinitionStartInfo> conditionStartInfos = new ArrayList<>();
		List<ProcessDefinitionStartInfo> infos = commandContext.getProcessDefinitionEntityManager()
				.findEnabledHadBatchNumberBizFlowProcDefinitions(entityNumber,operation);
		if (infos.isEmpty()) {
			return conditionStartInfos;
		}
		List<ProcessDefinitionStartInfo> startInfos = new ArrayList<>();
		// This scope is built from the business key and entity number rather than from a loaded
		// bill.
		BusinessModelVariableScope bizScope = new BusinessModelVariableScope(businessKey, entityNumber);
		for (ProcessDefinitionStartInfo info : infos) {
			if (WfUtils.isEmpty(info.getStartCondition())) {
				startInfos.add(info);
			} else {
				String key = String.format("BizFlow: %s: entityNumber: %s, businessKey: %s, operation: %s",
						"addressProcess", entityNumber, businessKey, operation);
				boolean ret = ConditionUtil.hasTrueCondition(info.getStartCondition(), bizScope, key);
				if (ret) {
					conditionStartInfos.add(info);
				}
			}
		}
		//无条件的流程放到最后面
		conditionStartInfos.addAll(startInfos);
		return conditionStartInfos;
	}

	/**
	 * Holds the collection state for one process instance. The path slot (curExecution,
	 * executionIds) and the task slot (curTaskExecution, taskExecutionIds) are filled
	 * independently. Each cur field holds the last execution added, and its id set holds all of
	 * them; that set becomes upExecutions when its slot is used.
	 */
	private static class MountResult {
		private ExecutionEntity curExecution = null;
		private Set<Long> executionIds = new HashSet<>(4);
		private ExecutionEntity curTaskExecution= null;
		private Set<Long> taskExecutionIds  = new HashSet<>(4);
		
		public void addTaskExecution(ExecutionEntity entity) {
			curTaskExecution = entity;
			taskExecutionIds.add(entity.getId());
		}
		
		public void addExecution(ExecutionEntity entity) {
			curExecution = entity;
			executionIds.add(entity.getId());
		}

		public ExecutionEntity getCurExecution() {
			return curExecution;
		}

		public Set<Long> getExecutionIds() {
			return executionIds;
		}

		public ExecutionEntity getCurTaskExecution() {
			return curTaskExecution;
		}

		public Set<Long> getTaskExecutionIds() {
			return taskExecutionIds;
		}
	}
}
