/*
 * Builds the approval-record lists shown on a flowchart for a Yunzhijia vote node. The constructor
 * finds the node's top-level task (parentTaskId 0) and keeps its id. Child tasks of that id are
 * the individual voters, and records whose group id equals it belong to the current round. For the
 * current round it builds a summary record carrying the vote rule, then adds each voter's records
 * or a pending placeholder. Back-to-back records are hidden from everyone but their owner. Each
 * public list is formatted by the base class, moves auto-approval records to the end, and brings
 * the summary record (or the current user) to the front.
 */
package kd.bos.workflow.engine.impl.flowchart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.model.ApprovalHistoryRecord;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ViewFlowchartUtil;
import kd.bos.workflow.engine.task.TaskDelegateUtil;

public class YunzhijiaNodeProcessor extends AbstractNodeApprovalRecordsProcessor {

	/**
	 * Set to -1 when no top-level task is found. It is then used as the summary record's task id,
	 * the child-task query key and the current-round group id.
	 */
	private Long parentTaskId;

	/**
	 * Task variables read by getYunzhijiaVoteRule to rebuild the vote rule that was in force for a
	 * given task.
	 */
	private static String[] varnames = new String[] {"businessModel","passPercentage","passFraction"};

	public YunzhijiaNodeProcessor(SharedParameters parameters) {
		super(parameters);
		// Must run after super(parameters), because the query reads procInstId, activityId and
		// commandContext from the base class.
		initParentTaskId();
	}

	private void initParentTaskId() {
		QFilter[] filters = new QFilter[] { new QFilter("processInstanceId", "=", procInstId),
				new QFilter("taskDefinitionKey","=",activityId),
				new QFilter("parentTaskId","=",0)};
		List<TaskEntity> tasks = this.commandContext.getTaskEntityManager().findByQueryFilters(filters);
		if (tasks != null && !tasks.isEmpty()) {
			// If several top-level tasks match, the first returned is used.
			parentTaskId = tasks.get(0).getId();
		} else {
			parentTaskId = -1L;
			log.info(String.format("parentTaskId is null! procInstId: %s  activityId: %s", procInstId,activityId));
		}
	}
	
	@Override
	public List<ApprovalHistoryRecord> getLatestRecords(List<IApprovalRecordItem> items) {
		List<IApprovalRecordItem> result = new ArrayList<>();
		List<ApprovalHistoryRecord> records = this.getApprovalHistoryRecords(items);
		String groupId = null;
		boolean hasSummary = false;
		for (ApprovalHistoryRecord record : records) {
			// A record with an empty user id is treated as a summary record. processSummaryRecords
			// rewrites its message, result and assignee.
			if(WfUtils.isEmpty(record.getUserId())) {
				hasSummary = true;
			}
			this.processSummaryRecords(record);
			if (groupId == null) {
				groupId = record.getGroupId();
			}
			if ((groupId == null) || groupId.equals(record.getGroupId())) {
				result.add(record);
			} else {
				break;
			}
		}
		if(!hasSummary) {
			// When no summary record was seen, a freshly generated one is inserted at index 0.
			result.add(0, this.generateSummaryRecord(getCurrentNode()));
		}
		return this.summaryToTop(this.autoRecordToBackward(this.getFormattedRecords(result)));
	}
	
	/**
	 * 云之家节点，当前活动的审批记录处理。
	 * @param items 从历史提取出的审批动态
	 * @return 可以在流程图上显示的 可用的审批动态
	 */
	@Override
	public List<ApprovalHistoryRecord> getCurrentLatestRecords(List<IApprovalRecordItem> items) {
		List<IApprovalRecordItem> result = new ArrayList<>();
		List<ApprovalHistoryRecord> records = this.getApprovalHistoryRecords(items);
		List<HistoricTaskInstanceEntity> tasks = getCurrentNodeTasks();
		if (tasks != null && !tasks.isEmpty()) {
			// Participants are keyed by task id, so each voter task finds its own participant
			// link.
			Map<Long, HistoricIdentityLinkEntity> participantsMap = getTaskParticipants(tasks);
			YunzhijiaTask yzjTask = this.getCurrentNode();
			ApprovalHistoryRecord summaryRecord = generateSummaryRecord(yzjTask);
			result.add(summaryRecord);
			StringBuilder names = new StringBuilder();
			for (HistoricTaskInstanceEntity task : tasks) {
				Long taskId = task.getId();
				HistoricIdentityLinkEntity participant = participantsMap.get(taskId);
				String participantName = "";
				ILocaleString userName = participant.getUserNameFormatter();
				if (!WfUtils.isEmpty(userName)) {
					participantName = userName.toString();
				}
				ILocaleString trustName = participant.getTrustNameFormat();
				if (!WfUtils.isEmpty(userName) && !WfUtils.isEmpty(trustName)) {
					// With a delegate present, the displayed name is built in "replace" mode. The
					// placeholder record built in createUnApproveRecord uses "entrust" mode
					// instead.
					participantName = TaskDelegateUtil.getDelegateAssigneeName(userName.toString(),
							trustName.toString(), "replace");
				}
				if (WfUtils.isNotEmpty(participantName)) {
					// Names are joined with '、'. This list is the summary message fallback when no
					// team members are stored in variables.
					names.append(participantName).append('、');
				}
				List<ApprovalHistoryRecord> rets = this.getApprovedRecord(records, taskId);
				if (rets != null && !rets.isEmpty()) {
					Long userId = participant.getUserId();
					boolean approved = false;
					for (ApprovalHistoryRecord record : rets) {
						// A voter counts as having voted only if one of its task's records belongs
						// to the participant and has type "comment". All the task's records are
						// still added, subject to canShow.
						if (!approved && record.getUserId().equals(userId) && "comment".equalsIgnoreCase(record.getType())) {
							approved = true;
						}
						this.addYunzhijiaRecord(result,record);
					}
					// A pending placeholder is added only when the voter has not voted and the
					// task is still open.
					if(!approved && task.getEndTime() == null) {
						ApprovalHistoryRecord record = this.createUnApproveRecord(yzjTask, task, participant);
						addYunzhijiaRecord(result, record);
					}
				} else {
					ApprovalHistoryRecord record = this.createUnApproveRecord(yzjTask, task, participant);
					addYunzhijiaRecord(result, record);
				}
			}
			// Team member names read from the parent task's variables take precedence over the
			// names collected from the tasks.
			String teamMembers = ViewFlowchartUtil.getYzjTeamMemberNamesFromVariable(parentTaskId,
					commandContext.getProcessEngineConfiguration().getRuntimeService(), yzjTask);
			if(WfUtils.isNotEmpty(teamMembers)) {
				summaryRecord.setMessage(this.getSummaryMessage(summaryRecord.getMessage(), teamMembers));
			} else {
				summaryRecord.setMessage(this.getSummaryMessage(summaryRecord.getMessage(), names));
			}
		} else {
			log.info(String.format("The current task is null! %s %s", procInstId,activityId));
		}
		return this.currentUserToFirst(this.autoRecordToBackward(this.getFormattedRecords(result)));
	}

	private ApprovalHistoryRecord generateSummaryRecord(YunzhijiaTask yzjTask) {
		ApprovalHistoryRecord summaryRecord = new ApprovalHistoryRecord();
		// The task id must be set before setMessage, because getYunzhijiaVoteRule reads it to look
		// up the parent task's variables.
		summaryRecord.setTaskId(String.valueOf(parentTaskId));
		summaryRecord.setActivityName(yzjTask.getName());
		summaryRecord.setMessage(this.getYunzhijiaVoteRule(summaryRecord));
		summaryRecord.setActivityId(yzjTask.getId());
		return summaryRecord;
	}

	private void addYunzhijiaRecord(List<IApprovalRecordItem> result, ApprovalHistoryRecord record) {
		if(!this.canShow(record)) {
			return;
		}
		result.add(record);
	}

	/**
	 * Builds a placeholder row for a voter who has not yet acted. Its group id is the task's
	 * parent id, so it falls into the current round. Its result is the node state from
	 * getStateName.
	 */
	private ApprovalHistoryRecord createUnApproveRecord(YunzhijiaTask yzjTask, HistoricTaskInstanceEntity task, HistoricIdentityLinkEntity participant) {
		Long taskId = task.getId();
		String participantName = "";
		ILocaleString userName = participant.getUserNameFormatter();
		if (!WfUtils.isEmpty(userName)) {
			participantName = userName.toString();
		}
		ILocaleString trustName = participant.getTrustNameFormat();
		if (!WfUtils.isEmpty(userName) && !WfUtils.isEmpty(trustName)) {
			participantName = TaskDelegateUtil.getDelegateAssigneeName(userName.toString(),
					trustName.toString(), "entrust");
		}
		ApprovalHistoryRecord record = new ApprovalHistoryRecord();
		record.setTaskId(String.valueOf(taskId));
		Long userId = participant.getUserId();
		record.setUserId(userId);
		record.setUserStr(String.valueOf(userId));
		record.setBusinessKey(task.getBusinessKey());
		record.setEntityNumber(task.getEntityNumber());
		record.setAssignee(participantName);
		record.setResult(this.getStateName());
		record.setGroupId(String.valueOf(task.getParentTaskId()));
		record.setActivityId(task.getTaskDefinitionKey());
		record.setBackToBack(yzjTask.getBackToBackVote());
		record.setTime(WfUtils.parseToUserZoneDateString(task.getCreateDate()));
		return record;
	}

	/**
	 * 根据节点的手工挂起状态，返回节点的状态
	 */
	private String getStateName() {
		// Any recorded manual hang-up duration above 0 reports the node as manually suspended.
		// Otherwise the default state name is used.
		Long durations = GraphCodecUtils.getDurationsByFilter(procInstId, this.activityId);
		if (durations > 0) {
			return WFMultiLangConstants.getManualHangUpStateName();
		}
		return WFMultiLangConstants.getDefaultStateName();
	}
	
	/**
	 * Matches records by comparing the task id as a string with each record's task id. Returns
	 * null for an empty task id or null records, and otherwise a list that may be empty.
	 */
	private List<ApprovalHistoryRecord> getApprovedRecord(List<ApprovalHistoryRecord> records, Long taskId) {
		if(WfUtils.isEmpty(taskId)) {
			return null;
		}
		if (records != null) {
			List<ApprovalHistoryRecord> ret = new ArrayList<>(records.size());
			for (ApprovalHistoryRecord record : records) {
				if(String.valueOf(taskId).equals(record.getTaskId())) {
					ret.add(record);
				}
			}
			return ret;
		}
		return null;
	}
	
	private boolean canShow(ApprovalHistoryRecord record) {
		// Back-to-back records are shown only when their user string equals the current user id.
		// All other records are always shown.
		return !record.isBackToBack() || this.currentUserId.equals(record.getUserStr());
	}

	@Override
	public List<ApprovalHistoryRecord> getCurrentHistoryRecords(List<IApprovalRecordItem> items) {
		List<ApprovalHistoryRecord> records = this.getFormattedRecords(items);
		List<ApprovalHistoryRecord> result = new ArrayList<>(records.size());
		String groupId = String.valueOf(parentTaskId);
		for (ApprovalHistoryRecord record : records) {
			if ((groupId == null) || !groupId.equals(record.getGroupId())) {
				this.processSummaryRecords(record);
				result.add(record);
			}
		}
		return this.summaryToTop(this.autoRecordToBackward(result));
	}

	@Override
	public List<ApprovalHistoryRecord> getHistoryRecords(List<IApprovalRecordItem> items) {
		// Drops the first group encountered and keeps the rest. For example, groups A, A, B, C
		// keep only B and C. If the first record has a null group, it is kept, and the next
		// record's group becomes the one to drop.
		List<ApprovalHistoryRecord> records = this.getFormattedRecords(items);
		List<ApprovalHistoryRecord> result = new ArrayList<>(records.size());
		String groupId = null;
		for (ApprovalHistoryRecord record : records) {
			if (groupId == null) {
				groupId = record.getGroupId();
			}
			if ((groupId == null) || !groupId.equals(record.getGroupId())) {
				this.processSummaryRecords(record);
				result.add(record);
			}
		}
		return this.summaryToTop(this.autoRecordToBackward(result));
	}
	
	private void processSummaryRecords(IApprovalRecordItem item) {
		// Applies only to summary records, those with an empty user id. A decision type of
		// "approve" gives the passed text, and anything else gives the not-passed text.
		if(WfUtils.isEmpty(item.getUserId())) {
			item.setMessage(this.getYunzhijiaVoteRule(item));
			String result = "approve".equals(item.getDecisionType()) ? ResManager.loadKDString("通过", "YunzhijiaNodeProcessor_0", "bos-wf-engine") : ResManager.loadKDString("未通过", "YunzhijiaNodeProcessor_1", "bos-wf-engine");
			item.setResult(result);
			item.setAssignee("");
		}
	}
	
	/**
	 * 获取云之家投票规则
	 * @param item 审批记录
	 */
	private String getYunzhijiaVoteRule(IApprovalRecordItem item) {
		String message = null;
		// Loads the three vote variables for the record's task. If none exist, the rule is taken
		// from the node definition instead.
		Map<String, HistoricVariableInstanceEntity> varMap = commandContext
				.getHistoricVariableInstanceEntityManager().findHistoricVariableInstancesByTaskIdAndVarNames(Long.valueOf(item.getTaskId()),
						varnames);
		if (!varMap.isEmpty()) {
			YunzhijiaTask yzjTask = new YunzhijiaTask();
			// passFraction takes precedence. passPercentage is read only when no fraction variable
			// exists. If neither exists, only the pass type is set.
			yzjTask.setBusinessModel(varMap.get("businessModel").getTextValue());
			HistoricVariableInstanceEntity value = varMap.get("passFraction");
			if (value != null) {
				yzjTask.setPasstype("passByFraction");
				yzjTask.setPassfraction(value.getTextValue());
			}else {
				yzjTask.setPasstype("passByPercent");
				value = varMap.get("passPercentage");
				if (value != null) {
					yzjTask.setPassPercentage(value.getDoubleValue());
				} else {
					log.info("The variable passPercentage value is null!");
				}
			}
			message = BpmnModelUtil.getYunzhijiaVoteRule(yzjTask);
		} else {
			message = BpmnModelUtil.getYunzhijiaVoteRule(getCurrentNode());
		}
		return message;
	}
	
	private List<HistoricTaskInstanceEntity> getCurrentNodeTasks() {
		// Voter tasks are the historical tasks whose parent is the node's top-level task.
		QFilter[] filters = new QFilter[] { new QFilter("parentTaskId", "=", parentTaskId) };
		return this.commandContext.getHistoricTaskInstanceEntityManager().findByQueryFilters(filters);
	}

	private Map<Long, HistoricIdentityLinkEntity>  getTaskParticipants(List<HistoricTaskInstanceEntity> tasks) {
		Set<Long> ids = new HashSet<>(tasks.size());
		for (HistoricTaskInstanceEntity task : tasks) {
			ids.add(task.getId());
		}
		return getTaskParticipants(ids);
	}
	
	private Map<Long, HistoricIdentityLinkEntity> getTaskParticipants(Set<Long> ids) {
		// Only participant links with no delegate id (0) are used. If several match one task, the
		// later entity replaces the earlier in the map.
		QFilter[] filters = new QFilter[] { 
				new QFilter("taskId", "in", ids), 
				new QFilter("type", "=", "participant"),
				new QFilter("delegateid", "=", 0L)
		};
		List<HistoricIdentityLinkEntity> entities = this.commandContext.getHistoricIdentityLinkEntityManager().findByQueryFilters(filters);
		Map<Long, HistoricIdentityLinkEntity> ret = new HashMap<>(entities.size());
		if (entities != null && !entities.isEmpty()) {
			for (HistoricIdentityLinkEntity entity : entities) {
				ret.put(entity.getTaskId(),entity);
			}
		}
		return ret;
	}
	
	/**
	 * Moves only the first record whose user id prints as "0" to index 0. A null user id prints as
	 * "null" and never matches. The list is changed in place.
	 */
	private List<ApprovalHistoryRecord> summaryToTop(List<ApprovalHistoryRecord> items) {
		int summary = -1;
		ApprovalHistoryRecord item = null;
		for (int i = 0; i < items.size(); i++) {
			item = items.get(i);
			if ("0".equals(String.valueOf(item.getUserId()))) {
				summary = i;
				break;
			}
		}
		if (summary > -1) {
			items.remove(summary);
			items.add(0, item);
		}
		return items;
	}
	
	private List<ApprovalHistoryRecord> autoRecordToBackward(List<ApprovalHistoryRecord> items) {
		ApprovalHistoryRecord item = null;
		List<ApprovalHistoryRecord> autoAuditRecords = new ArrayList<>(items.size());

		// records of automatic approval (user id -1) are moved to the end
		Iterator<ApprovalHistoryRecord> iterator = items.iterator();
		while (iterator.hasNext()) {
			item = iterator.next();
			if (String.valueOf(-1L).equals(String.valueOf(item.getUserId()))) {
				iterator.remove();
				autoAuditRecords.add(item);
			}
		}

		// Auto-approval records keep their relative order when appended.
		items.addAll(autoAuditRecords);
		return items;
	}
	
	@Override
	protected YunzhijiaTask getCurrentNode() {
		return (YunzhijiaTask) super.getCurrentNode();
	}

	@Override
	public boolean filter(List<IApprovalRecordItem> items, ApprovalHistoryRecord current) {
		Long userId = current.getUserId();
		String groupId = current.getGroupId();
		if (-1 == userId && groupId != null) {
			for (IApprovalRecordItem item : items) {
				ApprovalHistoryRecord record = (ApprovalHistoryRecord) item;
				if (userId.equals(record.getUserId()) && groupId.equals(record.getGroupId())) {
					return true;
				}
			}
			return false;
		}
		return false;
	}

}
