/*
 * Precomputes the outcome of a Yunzhijia countersign node. doApprove tries three auto-approval
 * rules in order: the no-need-countersign rule, then the starter being one of the approvers, then
 * repeat approvers who already consented. The first match marks the step byAuto. If the default
 * decision is approve and no rule matches, the calculator is stopped for the node. A default
 * decision of any other audit type is replaced by the supplied approveDecision. Every path ends in
 * setApprovalResult, with byHand unless a rule matched.
 */
package kd.bos.workflow.engine.impl.cmd.precomputation.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.AuditRuleForYzjUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.GetLastAuditParticipantsCmd;
import kd.bos.workflow.engine.impl.cmd.precomputation.PercomputatorUtils;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * 云之家会签节点审批预计算<br>
 * 判断会签审批规则是否满足自动审批<br>
 * 同意无需再次会签时自动审批类型为byAuto，处理人为上轮审批人<br>
 */
public class YzjTaskPercomputator extends AuditTaskPercomputator {

	public YzjTaskPercomputator(Long procinstId) {
		super(procinstId);
	}
	
	@Override
	public void doApprove(UserTask userTask, TaskEntity task, ExecutionEntity execution, List<Long> participants,
			DecisionOption approveDecision) {
		YunzhijiaTask yzjTask = (YunzhijiaTask) userTask;
		DecisionOption defaultDecision = WfUtils.getDefaultDecision(yzjTask);
		String executionType = "byHand";
		// Read from the inherited process model; only consulted when the default decision's audit
		// type is approve.
		boolean isAutoAuditWhenSamePerson = process.getAutoAuditWhenSamePerson();
		boolean isNoNeedCountersign = yzjTask.isNoNeedCountersign();
		// Copied so the rule branches can replace the assignee list without touching participants,
		// which setApprovalResult still receives separately.
		List<Long> assigneeIds = new ArrayList<>(participants);
		if((isNoNeedCountersign && AuditRuleForYzjUtil.isAutoAuditForNoNeedCountersign(execution.getProcessInstanceId(), yzjTask, participants.size(), commandContext,null))) {
			executionType = "byAuto";
			// Assignees become the approvers recorded in the previous approve round, not the
			// current participants.
			assigneeIds = new GetLastAuditParticipantsCmd(execution.getProcessInstanceId(), yzjTask.getId(), "approve", null).execute(commandContext);
			logger.info(String.format("节点%s符合同意无需再次回迁，处理人%s，决策项%s，执行类型%s", 
					yzjTask.getId(), participants,defaultDecision.getNumber(), executionType));
		}else if("approve".equals(defaultDecision.getAuditType())) {
			if(isAutoAuditWhenSamePerson && isStarterSameAsYzjAuditor(execution.getStartUserId(),yzjTask,defaultDecision,participants)) {
				executionType = "byAuto";
				//提单人即为处理人
				assigneeIds = new ArrayList<>();
				// The starter alone becomes the assignee, even when other participants exist.
				assigneeIds.add(execution.getStartUserId());
				logger.info(String.format("节点%s符合业务提单人相同自动审批，处理人%s，决策项%s，执行类型%s", 
						yzjTask.getId(), task.getStarterId(), defaultDecision.getNumber(), executionType));
			} else if(isYZJRepeater(yzjTask,task,participants,execution,approveDecision)) {
				executionType = "byAuto";
			} else {
				// No rule matched, so the calculation stops here, yet setApprovalResult below
				// still runs with byHand.
				stopCalculator(userTask);
			}
		}else {
			// Audit types other than approve fall back to the caller's decision.
			defaultDecision = approveDecision;
		}
		setApprovalResult(yzjTask,participants,assigneeIds,defaultDecision,executionType,execution);
	}
	/**
	 * 统计重复审批人中已同意的人数，判断是否满足会签自动通过规则
	 * @param yzjTask 云之家节点
	 * @param task 任务
	 * @param userIds 该节点云之家审批人
	 * @param execution 执行实例
	 * @param approveDecision 审批决策
	 * @return boolean
	 */
	private boolean isYZJRepeater(YunzhijiaTask yzjTask,TaskEntity task, List<Long> userIds,
			ExecutionEntity execution, DecisionOption approveDecision) {
		boolean result = false;
		String handleWey = yzjTask.getRepeaterModel();
		boolean isRepeaterbtn = yzjTask.isRepeaterbtn();
		int countForAudit = 0;
		// Consents are only counted when the repeater button is on and the repeater model is auto;
		// otherwise countForAudit stays 0 but the rule check below still runs.
		if(isRepeaterbtn && "auto".equals(handleWey)) {
			for(Long userId : userIds) {
				boolean canCount = false;
				List<Long> userIdList = new ArrayList<>(1);
				userIdList.add(userId);
				// Queried one user at a time so each participant is counted at most once.
				List<Map<String, String>> repeaterInfos = PercomputatorUtils.getRepeaterInfo(yzjTask, task, userIdList, execution);
				for (Map<String, String> repeaterInfo : repeaterInfos) {
					String resultNumber = repeaterInfo.get("resultNumber");
					String assigneeId = repeaterInfo.get("assigneeId");
					// The user counts only if a Consent record has their id as assignee; ids are
					// compared as strings. For example, with participants 1001 and 1002 and only
					// 1001 consenting, countForAudit ends as 1.
					if ("Consent".equals(resultNumber) && StringUtils.equals(String.valueOf(userId), assigneeId)) {
						canCount = true;
						break;
					}
				}
				if(canCount) {
					countForAudit ++;
				}
			}			
		}
		// Empty or null participant lists never auto-approve.
		if(userIds != null && !userIds.isEmpty()) {
			result = AuditRuleForYzjUtil.isAutoAuditForNoNeedCountersign(execution.getProcessInstanceId(), yzjTask, userIds.size(),commandContext, countForAudit,true,null);
		}
		return result;
	}

	/**
	 * 审核人与提交人相同时是否跳过该节点
	 * @param starterId 提单人
	 * @param yzjTask 云之家节点
	 * @param decision 审批决策
	 * @param userIds 该节点云之家审批人
	 * @return boolean
	 */
	private boolean isStarterSameAsYzjAuditor(Long starterId,YunzhijiaTask yzjTask,DecisionOption decision,List<Long> userIds) {
		if(WfUtils.isNotEmptyForCollection(userIds) && WfUtils.isNotEmpty(starterId) && userIds.contains(starterId)) {
			switch(yzjTask.getBusinessModel()) {
			case "passByOne":
				return true;
			case "oneVoteVeto":
				// With one-vote veto, the starter's own approval settles the node only when they
				// are the sole approver.
				if(userIds.size() == 1) {
					return true;
				}
				break;
			case "voteOnProportion":
				// The starter counts as one vote out of all approvers, for example 1 of 4.
				return AuditRuleForYzjUtil.isThroughVotePercentage(1, userIds.size(), yzjTask, decision.getAuditType());
			case "allVote":
				// All-vote passes on the starter alone only if they are the sole approver and the
				// decision approves.
				if(userIds.size() == 1 && "approve".equals(decision.getAuditType())) {
					return true;
				}
				break;
			case "voteByPassProportion":
				return AuditRuleForYzjUtil.isThroughPassPercent(1, userIds.size(), yzjTask, decision.getAuditType());
			default:
				break;
			}
			// Reached by multi-approver oneVoteVeto or allVote, a non-approving allVote, and
			// unknown business models.
			return false;
		}else {
			return false;
		}
	}


}
