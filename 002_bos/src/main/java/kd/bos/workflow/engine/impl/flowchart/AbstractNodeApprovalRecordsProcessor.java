/*
 * Turns the approval record items of one workflow node into display records. The constructor reads
 * the process instance and node ids from the shared parameters, takes the current command context,
 * loads the BPMN model once and builds a transfer processor; the current user id comes from the
 * request context when the instance is created. Subclasses use the protected queries to read the
 * node's runtime tasks, historic tasks and participants. getFormattedRecords enriches each item
 * with user data, the coordinate flag, transfer handling and any add-sign message, runs the format
 * plugin, and converts the results to ApprovalHistoryRecord.
 */
package kd.bos.workflow.engine.impl.flowchart;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.model.ApprovalHistoryRecord;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem;
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;
import kd.bos.workflow.engine.impl.util.FlowRecordUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * 对某个审批节点的审批记录做过滤后各端展示时的优化
 */
public abstract class AbstractNodeApprovalRecordsProcessor implements IApprovalRecordsProcessor {

	protected Log log = LogFactory.getLog(this.getClass());
	
	/**
	 * Compared as a string with record user ids, and parsed with Long.valueOf when the coordinate
	 * flag is set, so it must hold a numeric id.
	 */
	protected String currentUserId = RequestContext.get().getUserId();
	
	protected Long procInstId;
	protected String activityId;
	protected SharedParameters parameters;
	protected BpmnModel bpmnModel;
	protected CommandContext commandContext;
	protected TransferRecordProcessor transferProcessor;
	
	/**
	 * Every later query and node lookup uses the command context and BPMN model captured here, not
	 * ones looked up at call time.
	 */
	public AbstractNodeApprovalRecordsProcessor(SharedParameters parameters) {
		this.parameters = parameters;
		this.procInstId = parameters.getProcInstId();
		this.activityId = parameters.getActivityId();
		this.commandContext = Context.getCommandContext();
		this.bpmnModel = ProcessDefinitionUtil.getBpmnModelByProcInstId(this.procInstId);
		this.transferProcessor = new TransferRecordProcessor(parameters);
	}
	
	// 参与人姓名分隔符
	protected static final char DELIMITER = '、'; 
	
	// 处理于审批记录中的设置
	private void processApprovalRecord(IApprovalRecordItem item) {
		// Items without a user id return here and get no user string, coordinate flag, user info
		// or transfer handling.
		Long userId = item.getUserId();
		if (WfUtils.isEmpty(userId)) {
			return;
		}
		
		String taskId = item.getTaskId();
		if (WfUtils.isNotEmpty(userId)) {
			item.setUserStr(String.valueOf(userId));
			// Long.valueOf throws NumberFormatException if the task id is null or not numeric,
			// which aborts the whole formatting loop.
			item.setCoordinate(CoordinateRecordUtil.isShowCoordinate(Long.valueOf(taskId), Long.valueOf(this.currentUserId)));// 标记是否处理协调
		} else {
			item.setCoordinate(false);
		}
		
		// User info is filled before transfer handling runs, so the transfer processor sees the
		// assignee, avatar and openId already set.
		fillUserInfo(item);		
		// 转授权处理
		transferProcessor.processApprovalRecords(item);
	}
	
	// 获取头像等信息
	protected IApprovalRecordItem fillUserInfo(IApprovalRecordItem item) {
		Long uid = item.getUserId();
		// Ids that are null, zero or negative only get an empty avatar.
		if (uid == null || uid < 1L) {
			item.setAvatar("");
			return item;
		}
		
		ApproverInfo user = parameters.getUserInfo(uid);
		
		// With no cached approver info, the item is returned without an avatar, openId or assignee
		// being set.
		if(user == null){
			this.log.info(String.format("ApproverInfo is null! UserId: %s TaskId: %s ActivityId: %s",uid,item.getTaskId(),item.getActivityId()));
			return item;
		}
		
		// openId is set only on other users' records, so the current user's record keeps whatever
		// openId it already had.
		if (!this.currentUserId.equals(String.valueOf(user.getId()))) {
			item.setOpenId(user.getOpenId());
		}

		// 设置审批人的姓名
		if (WfUtils.isEmpty(item.getAssignee()) && user.getName() != null) {
			item.setAssignee(user.getName());
		}

		// 设置审批人的头像
		item.setAvatar(WfUtils.getAbsAvatarPath(user.getAvatar()));
		
		return item;
	}
	
	/**
	 * Runtime tasks of this process instance whose definition key is this node.
	 */
	protected List<TaskEntity> getCurrentTasks() {
		QFilter[] filters = new QFilter[] {new QFilter("processInstanceId", "=", this.procInstId),
				new QFilter("taskDefinitionKey", "=", this.activityId) };
		return this.commandContext.getTaskEntityManager().findByQueryFilters(filters);
	}
	
	/**
	 * Same filter as getCurrentTasks, but run against historic task instances.
	 */
	protected List<HistoricTaskInstanceEntity> getHistoryCurrentTasks() {
		QFilter[] filters = new QFilter[] {new QFilter("processInstanceId", "=", this.procInstId),
				new QFilter("taskDefinitionKey", "=", this.activityId) };
		return this.commandContext.getHistoricTaskInstanceEntityManager().findByQueryFilters(filters);
	}

	/**
	 * 获取任务的所有参与者
	 */
	protected List<IdentityLinkEntity> getTaskParticipants(Long taskId) {
		// Asks for identity links of type participant on the task, with 0 passed as the user
		// argument.
		List<IdentityLinkEntity> identityLinks = this.commandContext.getIdentityLinkEntityManager()
				.findUnDelegateIdentityLinkByTaskUserAndType(taskId, 0L, "participant");
		
		return identityLinks;
	}
	
	// 获取审批记录(给用户看的)
	protected List<ApprovalHistoryRecord> getFormattedRecords(List<IApprovalRecordItem> items) {
		List<ApprovalHistoryRecord> records = new ArrayList<>();
		// An empty input gives a new empty list, and the format plugin is not run.
		if (items.isEmpty()) {
			return records;
		}

		
		for (IApprovalRecordItem item : items) {
			processApprovalRecord(item);
			// The list size lets setAddSignMsg tell a single record from several records on an
			// audit node.
			setAddSignMsg(item, items.size());
			this.log.info(SerializationUtils.toJsonString(item));
			
			// Third-party comments that carry a sub-activity name show that name in place of the
			// node name.
			if ("thirdComment".equals(item.getSource()) && WfUtils.isNotEmpty(item.getSubactivityname())) {
				item.setActivityName(item.getSubactivityname());
			}
		}
		
        // 审批记录格式话插件执行
		try{
			// The plugin may return a different list; if it throws, the error is logged and the
			// items as enriched above are converted instead.
			items = FlowRecordUtil.executeFormatPlugin(bpmnModel.getMainProcess(), items);
		} catch (Exception e) {
			this.log.error("format records error! " + WfUtils.getExceptionStacktrace(e));
		}
		// Items that are neither record type are logged and left out, so the result can be shorter
		// than the input.
		for(IApprovalRecordItem item : items) {
			if(item instanceof ApprovalHistoryRecord) {
				records.add((ApprovalHistoryRecord) item);
			} else if (item instanceof ApprovalRecordItem) {
				records.add(getApprovalHistoryRecordFromItem((ApprovalRecordItem) item));
			} else {
				this.log.error("Type Error!!! Type: " + item.getClass().getName());
			} 
		}
		
		return records;
	}
	
	private ApprovalHistoryRecord getApprovalHistoryRecordFromItem(ApprovalRecordItem item) {
		ApprovalHistoryRecord record = new ApprovalHistoryRecord();
		record.setTaskId(item.getTaskId());
		record.setUserId(item.getUserId());
		record.setUserStr(item.getUserStr());
		record.setOpenId(item.getOpenId());
		record.setAvatar(item.getAvatar());
		record.setActivityId(item.getActivityId());
		record.setActivityName(item.getActivityName());
		record.setMessage(item.getMessage());
		record.setAttachments(item.getAttachments());
		record.setDecisionType(item.getDecisionType());
		record.setResult(item.getResult());
		record.setGroupId(item.getGroupId());
		record.setTime(item.getTime());
		record.setAssignee(item.getAssignee());
		record.setCoordinate(item.isCoordinate());
		record.setShowTransferRecord(item.isShowTransferRecord());
		record.setLinks(item.getLinks());
		record.setType(item.getType());
		record.setProcInstId(item.getProcInstId());
		record.setCommentId(item.getCommentId());
		record.setEntityNumber(item.getEntityNumber());
		record.setBusinessKey(item.getBusinessKey());
		
		return record;
	}
	
	private void setAddSignMsg(IApprovalRecordItem item, int size) {
		FlowElement flowElement = this.bpmnModel.getFlowElement(item.getActivityId());
		// When the item has a user id, no message is added for YunzhijiaTask nodes or for audit
		// nodes with more than one record; an audit node with one record, or an item with no user
		// id, gets the message.
		if (WfUtils.isNotEmpty(item.getUserId())) {
			if (flowElement instanceof YunzhijiaTask || (flowElement instanceof AuditTask && size > 1)) {
				return;
			}
		}
		if (flowElement instanceof AuditTask) {
			AuditTask auditTask = (AuditTask) flowElement;
			Map<String, String> addSignMsg = auditTask.getAddSignMsg();
			if (addSignMsg != null) {
				LocaleString addSignMsgValue = new LocaleString();
				// The map is keyed by the Lang enum names en_US, zh_CN and zh_TW.
				addSignMsgValue.setLocaleValue_en(addSignMsg.get(Lang.en_US.name()));
				addSignMsgValue.setLocaleValue_zh_CN(addSignMsg.get(Lang.zh_CN.name()));
				addSignMsgValue.setLocaleValue_zh_TW(addSignMsg.get(Lang.zh_TW.name()));

				String message = item.getMessage();
				// An empty message is replaced by the add-sign text; otherwise the text is
				// appended after a <br/> break.
				if (WfUtils.isEmpty(message)) {
					message = addSignMsgValue.toString();
				} else {
					StringBuilder msg = new StringBuilder();
					msg.append(message).append("<br/>").append(addSignMsgValue);
					message = msg.toString();
				}
				item.setMessage(message);
			}
		}
	}
	
	/**
	 * Does no enrichment, unlike getFormattedRecords, and drops ApprovalRecordItem instances with
	 * an error log instead of converting them.
	 */
	protected List<ApprovalHistoryRecord> getApprovalHistoryRecords(List<IApprovalRecordItem> items) {
		List<ApprovalHistoryRecord> records = new ArrayList<>();
		for (IApprovalRecordItem item : items) {
			if(item instanceof ApprovalHistoryRecord) {
				records.add((ApprovalHistoryRecord)item);
			} else {
				this.log.error("Type Error!!! Type: " + item.getClass().getName());
			}
		}
		return records;
	}
	
	/**
	 * 参与列表中如果有当前用户 则放在顶端（少于三条记录时不处理）
	 */
	protected List<ApprovalHistoryRecord> currentUserToFirst(List<ApprovalHistoryRecord> items) {
		// Null lists and lists with fewer than three records are returned as they are.
		if (items == null || items.size() < 3) {
			return items;
		}

		int current = -1;
		ApprovalHistoryRecord item = null;
		for (int i = 0; i < items.size(); i++) {
			item = items.get(i);
			if (this.currentUserId.equals(String.valueOf(item.getUserId()))) {
				current = i;
				break;
			}
		}
		int topmost = getTopmostIndex();
		// 设置当前人 置于 顶层（若有）
		if (current > -1 && current != topmost) {
			// The list is changed in place; for example, with five records, the current user at
			// index 3 and topmost index 1, the record moves to index 1 and the old entries at 1
			// and 2 shift to 2 and 3.
			items.remove(current);
			items.add(topmost, item);
		}

		return items;
	}
	
	// 当前用户在列表中置顶的位置
	protected int getTopmostIndex() {
		// Subclasses can override this; the default of 1 keeps the first record ahead of the
		// current user.
		return 1;
	}
	
	// 去掉拼接姓名末尾的顿号，不对传入参数有影响
	private String getProcessedSplicedNames(StringBuilder names) {
		String REGEX = "(.+)、+";
		// For example, "A、B、" becomes "A、B".
		return names.toString().replaceFirst(REGEX, "$1");
	}
	
	protected String getSummaryMessage(String rule, StringBuilder names) {
		// The builder is turned into a string first, so the caller's StringBuilder is left
		// unchanged.
		return getSummaryMessage(rule, getProcessedSplicedNames(names));
	}
	
	// 拼接 参与人标签 与 参与人姓名-汇总
	protected String getSummaryMessage(String rule, String names) {
		// 判断一下是否有参与人被拼接，如没有则，返回不带参与人信息的汇总
		if (names.length() > 1) {
			// For example, rule "R" and names "A、B" give "R<br/>" followed by the participants
			// label and "A、B".
			return String.format("%s<br/>%s%s", rule, WFMultiLangConstants.getParticipantsNameLabel(), names);
		}
		
		// Names of length 0 or 1 give the rule alone; null names throw a NullPointerException at
		// the length check.
		return rule;
	}
	
	protected <T extends FlowElement> T getCurrentNode() {
		// Unchecked cast: if the caller's T does not match the node's actual type, a
		// ClassCastException is thrown where the result is assigned.
		return (T) this.bpmnModel.getFlowElement(this.activityId);
	}
	
	/**
	 * The default returns false for any input and ignores both arguments; subclasses override it.
	 */
	@Override
	public boolean filter(List<IApprovalRecordItem> items, ApprovalHistoryRecord current) {
		return false;
	}
}
