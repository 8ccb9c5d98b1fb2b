/*
 * Runs boundary-event compensation for batch bill workflows in the engine. A BpmnError thrown at a
 * node that allows compensation either ends the called sub-process or throws compensation events
 * for the failing bill's business key, and records the node that triggered it. When a compensate
 * node finishes, dealCompensateNodeEnd either keeps compensating further back along the flow or
 * calls createCompensateTask. That method reopens the forward node as a task for each affected
 * bill and ends the branch that raised the error. Process-instance variables carry state between
 * these steps: the trigger node, the trigger execution, the batch keys and the subscription ids.
 */
package kd.bos.workflow.engine.impl.bpmn.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.Activity;
import kd.bos.workflow.bpmn.model.BoundaryEvent;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.BpmnError;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.history.HistoryManager;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.CompensateEventSubscriptionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionGroup;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFException;

public class BoundaryCompensationHelper {

	/**
	 * Shared logger for the helper; the methods shown here do not write to it.
	 */
	protected static Log logger = LogFactory.getLog(BoundaryCompensationHelper.class);

	/**
	 * Returns true when the error was handled by compensation, so the caller can skip normal error
	 * propagation; returns false for non-entity executions or nodes that do not match.
	 */
	public static boolean triggerCompensation(BpmnError error, DelegateExecution execution,
			CommandContext commandContext) {
		if (execution instanceof ExecutionEntity) {
			ExecutionEntity e = (ExecutionEntity) execution;
			FlowElement ele = e.getCurrentFlowElement();
			// When the execution runs inside a called sub-process, the call activity in the parent
			// process decides whether compensation applies, not the sub-process node.
			ExecutionEntity superExecution = e.getSuperExecution();
			if (superExecution != null) {
				ele = superExecution.getCurrentFlowElement();
			}
			boolean triggerCompensation = false;
			if ((ele instanceof FlowNode) && ((FlowNode) ele).isTriggerCompensation()) {
				String throwableCodes = ((FlowNode) ele).getMapperThrowableCodes();
				// An empty or "*" code list matches every error; otherwise the error number must
				// equal one comma-separated entry exactly, for example "E1,E2" matches "E2" but
				// not "E" or " E2".
				triggerCompensation = WfUtils.isEmpty(throwableCodes) || "*".equalsIgnoreCase(throwableCodes)
						|| Arrays.asList(throwableCodes.split(",")).contains(error.getErrorNumber());
			}

			if (triggerCompensation) {
				ILocaleString cause = WfUtils.getPromptWordLocaleString("补偿终止。", "BoundaryCompensationHelper_0",
						"bos-wf-engine");
				// Inside a sub-process, the sub-process is abandoned and the error code is left on
				// the parent execution, which handles compensation at the call activity.
				if (superExecution != null) {
					commandContext.getAgenda().planAbandonProcessOperation(e, cause, "compensationAbort", null);
					superExecution.setVariable("enterBdyCompensateErrorCode", error.getErrorNumber());
				} else {
					// Only the failing bill's own business key is compensated here, so the list
					// holds a single key.
					List<String> errorPks = new ArrayList<>(1);
					errorPks.add(e.getBusinessKey());
					List<CompensateEventSubscriptionEntity> eventSubscriptions = getCompensateEventSubscriptionsByPks(
							errorPks, (FlowNode) execution.getCurrentFlowElement(), commandContext, e, false);
					ScopeUtil.throwCompensationEvent(eventSubscriptions, e, false);
					// These two variables are read later by createCompensateTask and
					// endThrowAfterCompensation to find and end the branch that raised the error.
					e.getProcessInstance().setVariable("triggerCompensationNode",
							execution.getCurrentFlowElement().getId());
					e.getProcessInstance().setVariable("triggerCompensationBillExe", execution.getParent().getId());
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * @param transfer
	 *            是否是转化的补偿
	 */
	public static List<CompensateEventSubscriptionEntity> getCompensateEventSubscriptionsByPks(
			List<String> errorBizPks, FlowNode curErrorNode, CommandContext commandContext, ExecutionEntity execution,
			boolean transfer) {
		// Any null argument yields an immutable empty list, which also ends the recursion below.
		if ((curErrorNode == null) || (errorBizPks == null) || (execution == null)) {
			return Collections.emptyList();
		}

		BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(execution.getProcessDefinitionId(),
				execution.getProcessInstanceId());
		List<FlowElement> preNodes = new ArrayList<>();
		// With transfer set, the search starts at the predecessors, so the node whose compensation
		// just finished is not compensated again.
		if(!transfer){
		    preNodes.add(curErrorNode);
        }
		preNodes.addAll(BpmnModelUtil.getPreviousNodes(bpmnModel, curErrorNode.getId()));
		// Maps a forward node id to the compensate boundary event attached to it; only the first
		// node in preNodes that has one is used.
		Map<String, BoundaryEvent> attachedNodes = bpmnModel.getMainProcess().getCompensateBoundaryAttachedNodes();
		BoundaryEvent event = null;
		FlowNode compensateNode = null;
		FlowElement continueNode = null;
		for (FlowElement e : preNodes) {
			event = attachedNodes.get(e.getId());
			if (event != null) {
				// The compensate handler is the target of the boundary event's first outgoing
				// flow.
				compensateNode = (FlowNode) event.getOutgoingFlows().get(0).getTargetFlowElement();
				continueNode = e;
				break;
			}
		}

		if (compensateNode != null) {
			List<CompensateEventSubscriptionEntity> allCompensates = commandContext
					.getEventSubscriptionEntityManager().findCompensateEventSubscriptionsByProcessInstanceIdAndActivityId(
							execution.getProcessInstanceId(), compensateNode.getId());
			List<String> pks = errorBizPks;
			// When the boundary sits on an earlier node, the failing keys are converted into that
			// node's source business keys, because its subscriptions were created under the
			// earlier bills' keys.
			if (!curErrorNode.equals(continueNode)) {
				pks = commandContext.getExeConversionEntityManager().getSourceBusinesskeys(errorBizPks,
						continueNode.getId(), curErrorNode.getId(), execution.getProcessInstanceId());
			}
			// Drops subscriptions whose business key is not among the relevant keys, so only the
			// failing bills are compensated; the list is filtered in place.
			Iterator<CompensateEventSubscriptionEntity> iter = allCompensates.iterator();
			while (iter.hasNext()) {
				CompensateEventSubscriptionEntity ces = iter.next();
				if (!pks.contains(ces.getBusinesskey())) {
					iter.remove();
				}
			}
			return allCompensates;
		} else {
			// Reached only when no node in preNodes has a compensate boundary; continueNode is
			// then still null, so the call returns an empty list through the null guard.
			return getCompensateEventSubscriptionsByPks(errorBizPks, (FlowNode) continueNode, commandContext,
					execution, transfer);
		}
	}

	/**
	 * 补偿终点event end节点结束，处理补偿边界节点的“补偿后抛错误事件”情形
	 */
	public static void dealCompensateNodeEnd(ExecutionEntity execution, FlowElement currentFlowElement,
			CommandContext commandContext) {

		// The variable holds the comma-separated business keys of one batch compensation. It is
		// read and then removed, so a second end of the same node within the batch sees null, and
		// then returns without further work.
		String compensateBizPksStr = (String) execution.getVariable("batchCompensateBusinesskey");
		execution.removeVariable("batchCompensateBusinesskey");
		if (compensateBizPksStr == null) {
			return;
		}
		// The comma-separated keys become a fixed-size list, for example "101,102" gives ["101",
		// "102"].
		List<String> compensateBizPks = Arrays.asList(compensateBizPksStr.split("\\,"));
		// Decides whether this end is the one that should carry compensation onward, and deletes
		// the consumed subscriptions.
		boolean continueCompensate = deleteEvtSubsAndJudgeCompensate(execution, currentFlowElement, compensateBizPks);

		if (continueCompensate) {

			FlowNode node = (FlowNode) currentFlowElement;
			// The compensate node's first incoming flow comes from the boundary event it handles,
			// which holds the save-point flag.
			BoundaryEvent event = (BoundaryEvent) node.getIncomingFlows().get(0).getSourceFlowElement();

			BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModelByProcInstId(execution.getProcessInstanceId());
			// This map runs from a forward node id to its compensate node, so it is searched by
			// value to recover the forward node.
			Map<String, FlowNode> continueNodeAttachedCompensateNode = bpmnModel.getMainProcess()
					.getCompensateNodeAttachedNodes();
			FlowNode curErrroNode = null;
			for (Map.Entry<String, FlowNode> entry : continueNodeAttachedCompensateNode.entrySet()) {
				if (entry.getValue().getId().equals(currentFlowElement.getId())) {
					curErrroNode = (FlowNode) bpmnModel.getFlowElement(entry.getKey());
					break;
					}
			}
				if(curErrroNode==null){
					throw new WFException(
							WFErrorCode.compensateError(),
							String.format(
									WfUtils.getPromptWordLocaleString("关联补偿节点%s的正向节点没找到！",
											"BoundaryCompensationHelper_1", "bos-wf-engine").getLocaleValue(),
									node.getName()));
				}

				// A save point stops the chain: the forward node is reopened as a task instead of
				// compensating earlier nodes.
				if (event.isCompensateSavePoint()) {
					createCompensateTask(execution, commandContext, curErrroNode);
					return;
				}

			// transfer is true, so only nodes before the forward node are searched for further
			// compensation.
			List<CompensateEventSubscriptionEntity> compensateEventSubscriptions = getCompensateEventSubscriptionsByPks(
					compensateBizPks, curErrroNode, Context.getCommandContext(), execution, true);
			// When nothing earlier has a live subscription, compensation ends and the forward node
			// is reopened.
			if (compensateEventSubscriptions.isEmpty()) {
				createCompensateTask(execution, commandContext, curErrroNode);
				return;
			}
				// Otherwise compensation moves one step further back, and this method runs again
				// when that compensate node ends.
				ScopeUtil.throwCompensationEvent(compensateEventSubscriptions, execution, false);
		}
	}

	public static void createCompensateTask(ExecutionEntity execution, CommandContext commandContext,
			FlowNode nextErrorNode) {
		// Set by triggerCompensation; when present, the branch that raised the error is ended
		// below.
		Long triggerCompensationBillExe = (Long) execution.getProcessInstance().getVariable("triggerCompensationBillExe");
		String businesskey = execution.getBusinessKey();
		String entityNumber = execution.getEntityNumber();
		// The result of WfUtils.exist for this entity and key selects which of the three branches
		// below runs.
		boolean abandonedBill = WfUtils.exist(entityNumber, businesskey);
		Map<String, HashSet<Long>> createTaskBills = new HashMap<>();
		// A bill task reopens on every source bill converted into this one, returned per entity
		// number; a user task reopens only on the current bill.
		if (BpmnModelUtil.instanceofBillTask(nextErrorNode.getType()) && !abandonedBill) {
			createTaskBills = commandContext.getExeConversionEntityManager().getSourceBusinesskeys(
					execution.getProcessInstanceId(), entityNumber, businesskey);
		} else if (BpmnModelUtil.instanceofUserTask(nextErrorNode.getType()) && abandonedBill) {
			HashSet<Long> pks = new HashSet<Long>(1);
			pks.add(Long.valueOf(businesskey));
			createTaskBills.put(entityNumber, pks);
		} else if (WfUtils.isNotEmpty(triggerCompensationBillExe)) {
			// No task is rebuilt in this case; the error branch is ended with onlyEndTask false,
			// which may abandon the whole process.
			endThrowAfterCompensation(execution, commandContext, triggerCompensationBillExe, false);
		}
		if ((createTaskBills == null) || (createTaskBills.isEmpty())) {
			return;
		}
		// With onlyEndTask true, only the first matching error execution is closed in history.
		if (WfUtils.isNotEmpty(triggerCompensationBillExe)) {
			endThrowAfterCompensation(execution, commandContext, triggerCompensationBillExe, true);
		}
		Long procInstId = execution.getProcessInstanceId();
		String nextErrroNodeId = nextErrorNode.getId();

		// Executions are grouped by business key, so each bill's key finds its branch execution.
		Map<String, ExecutionGroup> exectionGroups = getFlowExecutionInfos(procInstId, commandContext);
		for (Map.Entry<String, HashSet<Long>> entry : createTaskBills.entrySet()) {
			for (Long pk : entry.getValue()) {
				ExecutionGroup eg = exectionGroups.get(String.valueOf(pk));
				if ((eg == null) || (eg.getBranchExecution() == null)) {
					throw new WFException(WFErrorCode.compensateError(),
							String.format(WfUtils.getPromptWordLocaleString("找不到单据[%s]的执行实例！",
									"BoundaryCompensationHelper_2", "bos-wf-engine").getLocaleValue(), pk));
			}
				ExecutionEntity branchExecution = eg.getBranchExecution();
				// The branch and its parent are reactivated and moved back to the forward node
				// before the task is built from it.
				branchExecution.setActive(true);
				branchExecution.getParent().setActive(true);
				branchExecution.setCurrentFlowElement(nextErrorNode);
				TaskEntity compensateTask = TaskBehaviorUtil.buildTaskEntity(branchExecution,
						(UserTask) nextErrorNode);
				compensateTask.setSubject(
						TaskBehaviorUtil.getTaskSubject((UserTask) nextErrorNode, compensateTask,
								branchExecution.getBusinessKey(), branchExecution.getEntityNumber()));
				// Bill tasks are reopened as unconverted manual pushes, so the bill conversion is
				// done again.
				if (BpmnModelUtil.instanceofBillTask(nextErrorNode.getType())) {
					compensateTask.setExecutionType("manualpush");
					compensateTask.setHandleState("unConverted");
				}

				List<HistoricTaskInstanceEntity> hitasks = commandContext.getHistoricTaskInstanceEntityManager()
						.findHistoricTasksByTaskDefKey(nextErrroNodeId, procInstId, String.valueOf(pk));
				List<Long> userIds = new ArrayList<Long>();
				// The assignee of the first historic task for this node and bill is reused; only
				// when there is none are participants calculated again.
				if (!hitasks.isEmpty() && WfUtils.isNotEmpty(hitasks.get(0).getAssigneeId())) {
					userIds.add(hitasks.get(0).getAssigneeId());
				} else {
				userIds.addAll(commandContext.getProcessEngineConfiguration().getParticipantCalculator()
							.getUserIds(procInstId, nextErrroNodeId, String.valueOf(pk), branchExecution, true));
				}
				// With no participants, no task is stored, but the activity start is still
				// recorded below.
				if (!userIds.isEmpty()) {
					branchExecution.setCurrentTask(compensateTask);
					branchExecution.setCurrentTaskId(compensateTask.getId());
					commandContext.getTaskEntityManager().insert(compensateTask, branchExecution);
					branchExecution.setCurrentTaskId(compensateTask.getId());
					for (Long userId : userIds) {
						compensateTask.addUserIdentityLink(userId, "participant");
					}
					// A to-do message is sent only when the node allows it, and afterCreate
					// listeners run after the identity links are added.
					if (((UserTask) nextErrorNode).isAllowSendTodo()) {
						commandContext.getMessageService().createToDo(compensateTask.getId());
					}
					commandContext.getProcessEngineConfiguration().getListenerNotificationHelper()
							.executeAfterTaskListeners(compensateTask, "afterCreate");
				}

				List<HistoricActivityInstanceEntity> historicActivityInstanceEntities = commandContext
						.getHistoricActivityInstanceEntityManager()
						.findByActivityIdByProcInstIdAndActivityIdAndBusinessKey(execution.getProcessInstanceId(),
								nextErrroNodeId, String.valueOf(pk));
				// The source element id of the earlier historic activity becomes the current
				// activity instance id, which ties the new start to the earlier run.
				if (CollectionUtil.isNotEmpty(historicActivityInstanceEntities)) {
					branchExecution
							.setCurrentActInstId(historicActivityInstanceEntities.get(0).getSourceElementId());
				}
				commandContext.getHistoryManager().recordActivityStart(branchExecution);
			}
		}
	}

	/**
	 * Returns whether compensation should move on after this compensate node ends, and deletes the
	 * subscriptions the batch has used.
	 */
	private static boolean deleteEvtSubsAndJudgeCompensate(ExecutionEntity execution, FlowElement currentFlowElement,
			List<String> compensatePks) {
		boolean continueCompensate = true;
		String evtSubIds = (String) execution.getVariable("batchCompensateEventSubsId");
		EventSubscriptionEntityManager eseMgr = Context.getCommandContext().getEventSubscriptionEntityManager();
		// 人工任务
		if (BpmnModelUtil.instanceofUserTask(currentFlowElement.getType())) {
			List<EventSubscriptionEntity> activeEvtSubs = eseMgr
					.findCompensateEventSubscriptionsByProcessInstanceIdPksAndActivityId(execution.getProcessInstanceId(),
							compensatePks, currentFlowElement.getId());
			// Checked before deleting, so a size of one means this end is the last pending bill of
			// the batch; for example, with three keys the ends see 3, 2 and then 1, and only the
			// third continues.
			continueCompensate = activeEvtSubs.size() == 1;
			// Deletes only the subscription of the current execution's own bill.
			for (EventSubscriptionEntity evsb : activeEvtSubs) {
				if (evsb.getBusinesskey().equals(execution.getBusinessKey())) {
					eseMgr.delete(evsb);
					break;
				}
			}
		} else { // 自动任务
			// For automatic tasks every subscription id stored for the batch is deleted at once,
			// and compensation always continues.
			String[] evtIds = evtSubIds.split("\\,");
			for (int i = 0; i < evtIds.length; i++) {
				eseMgr.delete(Long.valueOf(evtIds[i]));
			}
		}
		return continueCompensate;
	}

	private static void endThrowAfterCompensation(ExecutionEntity execution, CommandContext commandContext,
			Long triggerCompensationBillExe, boolean onlyEndTask) {
		// The trigger variables are removed before use, so the error branch is ended at most once
		// per trigger.
		String triggerNode = (String) execution.getProcessInstance().getVariable("triggerCompensationNode");
		execution.getProcessInstance().removeVariable("triggerCompensationNode");
		execution.getProcessInstance().removeVariable("triggerCompensationBillExe");
		List<ExecutionEntity> activitExecutions = commandContext.getExecutionEntityManager()
				.findActiveExecutionsByProcessInstanceId(execution.getProcessInstanceId());
		int i = 0;
		ExecutionEntity endExecution = null;
		// Active executions at the trigger node, other than the trigger execution itself, are the
		// candidates to end; i counts active executions elsewhere, leaving out the current
		// execution and its parent.
		for (ExecutionEntity ae : activitExecutions) {
			if (ae.getId().equals(execution.getProcessInstanceId())) {
				continue;
			}
				if (ae.getActivityId().equals(triggerNode)) {
				if (ae.getId().equals(triggerCompensationBillExe)) {
					continue;
				}
				endExecution = ae;
				// With onlyEndTask the first candidate is taken; otherwise the loop runs to the
				// end and the last candidate wins.
				if (onlyEndTask) {
					break;
				}
			} else {
				if (!ae.getId().equals(execution.getId()) && !ae.getId().equals(execution.getParentId())) {
					i++;
				}
			}
		}
		if (endExecution != null) {
			// When other work is still active, or only the task must end, the candidate is closed
			// in history as compensated instead of ending the process.
			if ((i != 0) || (onlyEndTask)) {
				Long taskId = endExecution.getCurrentTaskId();
				HistoryManager historyManager = commandContext.getHistoryManager();
				if (WfUtils.isNotEmpty(taskId)) {
					historyManager.recordTaskEnd(taskId, "compensation delete");
					historyManager.recordTaskExecutionTypeChange(taskId, "compensation");
				}
				historyManager.recordActivityEnd(endExecution, "compensation delete");
				historyManager.recordActivityExecutionType(endExecution, "compensation", "compensation delete");
				// The candidate stays active only when the current execution's parent is the
				// trigger execution and onlyEndTask is set.
				if (!execution.getParentId().equals(triggerCompensationBillExe) || (!onlyEndTask)) {
					endExecution.setActive(false);
					endExecution.getParent().setActive(false);
				}
			} else {
				// No other active execution is left, so the whole process is abandoned with the
				// localized compensation-abort cause.
				commandContext.getAgenda()
						.planAbandonProcessOperation(endExecution,
								WfUtils.getPromptWordLocaleString("补偿终止。", "BoundaryCompensationHelper_0",
										"bos-wf-engine"),
								"compensationAbort", null);
			}
		}
	}

	
	/**
	 * Returns one ExecutionGroup per business key and assigns each child execution of the process
	 * a role by its kind and activity.
	 */
	public static Map<String, ExecutionGroup> getFlowExecutionInfos(Long procInstId, CommandContext commandContext) {
		Map<String, ExecutionGroup> executionInfos = new HashMap<String, ExecutionGroup>();
		List<ExecutionEntity> allExecutions = commandContext.getExecutionEntityManager()
				.findChildExecutionsByProcessInstanceId(procInstId);
		ExecutionEntity proInstance = commandContext.getExecutionEntityManager().findById(procInstId);
		kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcessByProcInstId(procInstId);
		for (ExecutionEntity e : allExecutions) {
			FlowElement ele;
			if (e.getId().equals(e.getProcessInstanceId())) {
				continue;
			}
			String pk = e.getBusinessKey();
			ExecutionGroup eg = new ExecutionGroup();
			// putIfAbsent returns null only for the first execution of a key, so the process
			// instance is set once per group and later executions share that group.
			ExecutionGroup cachedEg = executionInfos.putIfAbsent(pk, eg);
			if (cachedEg == null) {
				eg.setProcInstance(proInstance);
			} else {
				eg = cachedEg;
			}
			if (e.isBillExecution()) {
				eg.setBillExecution(e);
			} else {
				ele = process.getFlowElement(e.getActivityId());
				// Checks run in order: compensation activities first, then multi-instance roots,
				// then children of a bill execution; anything else is stored as a multi-instance
				// child. A later execution with the same role replaces the earlier one.
				if ((ele instanceof Activity) && (((Activity) ele).isForCompensation())) {
					eg.setBoundaryExecution(e);
				} else if (e.isMultiInstanceRoot()) {
					eg.setBranchExecution(e);
				} else if ((eg.getBillExecution() != null) && (e.getId().equals(eg.getBillExecution().getId()))) {
					eg.setBranchExecution(e);
				} else if (e.getParent().isBillExecution()) {
					eg.setBranchExecution(e);
				} else {
					eg.setMultiChildExecution(e);
				}
			}
		}
		return executionInfos;
	}

}
