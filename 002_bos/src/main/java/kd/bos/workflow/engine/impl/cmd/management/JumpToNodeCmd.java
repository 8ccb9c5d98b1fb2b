/*
 * Moves a running process instance from a source node to a destination node. execute first picks
 * the execution to move from the instance's child executions. It then refuses the jump in several
 * cases: the business key is busy or awaiting a retry, the source is an all-arrive join with no
 * task, fork-reject state forbids leaving the branch, or the instance is suspended without
 * confirmation. After these checks it marks other branches ended, saves a "jump" operation log and
 * calls TaskService.skipTaskAndContinue with jump variables. The isSuspend flag serves as the
 * caller's confirmation for a suspended instance.
 */
package kd.bos.workflow.engine.impl.cmd.management;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.domain.model.NodeForkJoinModel;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.RuntimeUtil;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.engine.task.center.ForkNodeRejectListener;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFIllegalArgumentException;

/**
 * 
 * 将流程实例从源节点跳转到目标节点
 * 
 *
 */
public class JumpToNodeCmd implements Command<Void> {

	/**
	 * 目标流程实例Id
	 */
	private Long proinstanceId = null;

	/**
	 * 源节点
	 */
	private String srcNodeId = null;

	/**
	 * 目标节点
	 */
	private String destNodeId = null;

	/**
	 * When false and the instance is not active, execute throws a processSuspend KDBizException
	 * asking for confirmation. The value is also passed on to skipTaskAndContinue.
	 */
	private boolean isSuspend = false;

	/**
	 * 跳转原因
	 */
	private String reason = null;

	public JumpToNodeCmd(Long proinstanceId, String srcNodeId, String destNodeId, boolean isSuspend, String reason) {
		this.srcNodeId = srcNodeId;
		this.destNodeId = destNodeId;
		this.proinstanceId = proinstanceId;
		this.isSuspend = isSuspend;
		this.reason = reason;
	}

	/**
	 * With this constructor reason stays null, so no skipReason variable is set and the log
	 * opinion is built from null.
	 */
	public JumpToNodeCmd(Long proinstanceId, String srcNodeId, String destNodeId, boolean isSuspend) {
		this.srcNodeId = srcNodeId;
		this.destNodeId = destNodeId;
		this.proinstanceId = proinstanceId;
		this.isSuspend = isSuspend;
	}

	@Override
	public Void execute(CommandContext commandContext) {

		// Both the instance id and the destination are required; the source may be empty and is
		// then taken from the chosen execution.
		if (WfUtils.isEmpty(proinstanceId) || WfUtils.isEmpty(destNodeId)) {
			throw new WFIllegalArgumentException(ResManager.loadKDString("流程实例或者目标节点为空，无法跳转！",
					"JumpToNodeCmd_1", "bos-wf-engine"));
		}

		// 查找源节点对应的执行实例
		List<ExecutionEntity> executionList = commandContext.getExecutionEntityManager()
				.findChildExecutionsByProcessInstanceId(proinstanceId);
		ExecutionEntity destExecution = null;
		if (executionList != null) {
			// Selection rule: the first active execution with a parent is chosen, but any
			// multi-instance root replaces it, and a later root replaces an earlier one. Example:
			// children [A active with parent, R multi-instance root] gives R. With srcNodeId null
			// every child is considered; otherwise only children whose activity id matches it,
			// ignoring case.
			for (ExecutionEntity executionEntity : executionList) {
				// 未激活的调用节点执行实例不参与查找
				if (!executionEntity.isActive() && executionEntity.getCurrentFlowElement() instanceof CallActivity) {
					// An inactive execution sitting on a call activity is skipped entirely, so it
					// can neither be picked nor override a pick.
					continue;
				}
				if (srcNodeId == null) {
					if (destExecution == null && executionEntity.getParent() != null && executionEntity.isActive()) {
						destExecution = executionEntity;
					}
					if (executionEntity.isMultiInstanceRoot()) {
						if (!executionEntity.equals(destExecution)) {
							destExecution = executionEntity;
						}
					}
				} else if (srcNodeId.equalsIgnoreCase(executionEntity.getActivityId())) {
					if (destExecution == null && executionEntity.getParent() != null && executionEntity.isActive()) {
						destExecution = executionEntity;
					}

					// 多实例根执行实例优先
					if (executionEntity.isMultiInstanceRoot()) {
						if (!executionEntity.equals(destExecution)) {
							destExecution = executionEntity;
						}
					}
				}
			}
		}
		if (destExecution == null) {
			throw new WFEngineException(ResManager.loadKDString("无法找到可跳转的执行实例！", "JumpToNodeCmd_2", "bos-wf-engine"));
		}

		// Both busy checks use the business key of the chosen execution, not the instance id.
		if (RuntimeUtil.isRunning(commandContext, destExecution.getBusinessKey())) {
			throw new WFEngineException(ResManager.loadKDString("当前执行实例正在流转，请稍后再跳转！", "JumpToNodeCmd_8",
					"bos-wf-engine"));
		}

		if (RuntimeUtil.isRetring(commandContext, destExecution.getBusinessKey())) {
			throw new WFEngineException(ResManager.loadKDString("当前执行实例正在等待重试失败的消息，请稍后再跳转！",
					"JumpToNodeCmd_7", "bos-wf-engine"));
		}

		// This overwrites the command's own srcNodeId, so every later check and the branch marking
		// use the derived node id.
		if (WfUtils.isEmpty(srcNodeId)) {
			srcNodeId = destExecution.getActivityId();
		}

		destExecution.getCurrentFlowElement();

		kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcess(
				destExecution.getProcessDefinitionId(), destExecution.getProcessInstanceId());
		FlowNode flowNode = (FlowNode) process.getFlowElement(srcNodeId);
		// A missing flow element skips this check. Otherwise, a join node whose inSet is
		// "enterwhenallarrive" and whose execution has no current task cannot be jumped from.
		if (flowNode != null) {
			// 汇聚节点“所有到达才进入”且没有生成任务的，不允许跳转
			if (flowNode.getJoin() != null && flowNode.getJoin() && "enterwhenallarrive".equals(flowNode.getInSet())
					&& WfUtils.isEmpty(destExecution.getCurrentTaskId())) {
				throw new WFIllegalArgumentException(ResManager.loadKDString("没有生成任务的汇聚节点无法跳转", "JumpToNodeCmd_3",
						"bos-wf-engine"));
			}
		}

		TaskService taskService = commandContext.getProcessEngineConfiguration().getTaskService();
		// When the source branch can be rejected, both nodes need fork-join models with equal fork
		// structures; a missing model on either side also blocks the jump.
		boolean hasRejectKey = taskService.judgeForkTaskCanReject(destExecution.getProcessInstanceId(), srcNodeId);
		if (hasRejectKey) {
			Map<String, NodeForkJoinModel> models = process.getForkJoinModels();
			if (models.get(srcNodeId) == null || !WfUtils.isNotEmpty(destNodeId) || models.get(destNodeId) == null
					|| !models.get(srcNodeId).getForkStructure().equals(models.get(destNodeId).getForkStructure())) {
				throw new WFIllegalArgumentException(ResManager.loadKDString(
						"当前分支节点无法跳到主干节点，已有其他分支已经驳回，其他节点回到分支后才能跳转到主干！", "JumpToNodeCmd_9", "bos-wf-engine"));
			}
		}

		// 标记其他分支已结束
		ForkNodeRejectListener.markOtherBranchsEnd(commandContext, destExecution, proinstanceId, srcNodeId, destNodeId,
				"", "jump");

		// 上一处理节点为开始节点时，改为跳转标记
		String lastUserNode = (String) destExecution.getVariableLocal("lastUserDealNode");
		if (WfUtils.isNotEmpty(lastUserNode) && "start".equals(lastUserNode)) {
			destExecution.setVariableLocal("lastUserDealNode", "jump");
		}

		// 流程已挂起时需要用户确认
		if (!isSuspend && !destExecution.getProcessInstance().getSuspensionState()
				.equals(ManagementConstants.ACTIVE.getStateCode())) {
			// This is thrown before the variables, log and skip, so calling again with isSuspend
			// true gets past this check.
			throw new KDBizException(WFErrorCode.processSuspend(), ResManager.loadKDString("确认跳转吗？",
							"JumpToNodeCmd_6", "bos-wf-engine"));
		}

		// skipReason is added only for a non-empty reason, while dynType "dynJump" and nextNodeId
		// are always sent.
		Map<String, Object> variables = new HashMap<String, Object>();
		if (WfUtils.isNotEmpty(reason)) {
			variables.put("skipReason", reason);
		}
		variables.put("dynType", "dynJump");
		variables.put("nextNodeId", destNodeId);
		// The log is written before the skip, with the chosen execution's current task id.
		this.saveOperationLog(commandContext, destExecution.getCurrentTaskId());
		taskService.skipTaskAndContinue(destExecution, Long.valueOf(RequestContext.get().getUserId()), variables,
				isSuspend);
		WfUtils.addLog("wf_execution", ResManager.loadKDString("跳转", "JumpToNodeCmd_4", "bos-wf-engine"),
				String.format(ResManager.loadKDString("流程实例Id[%s]%s", "JumpToNodeCmd_5", "bos-wf-engine"),
						proinstanceId, destNodeId));
		return null;
	}

	/**
	 * Builds a "jump" operation log from the engine clock time, the given task, the instance, the
	 * current request user and that user's name, and the reason as opinion.
	 */
	private void saveOperationLog(CommandContext commandContext, Long taskId) {
		OperationLogEntity operationLog = new OperationLogEntityImpl();
		// 操作发生时间
		Date date = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
		operationLog.setCreateDate(date);
		operationLog.setTaskId(taskId);
		operationLog.setProcInstId(proinstanceId);
		operationLog.setType("jump");

		// 操作人信息
		Long userId = Long.parseLong(RequestContext.get().getUserId());
		operationLog.setOwnerId(userId);
		operationLog.setOwner(WfUtils.findUserName(userId));

		// 跳转原因
		operationLog.setOpinion(new LocaleString(reason));
		WfOperationLogUtil.recordOperationLog(commandContext, operationLog);
	}

}
