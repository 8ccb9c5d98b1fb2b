/*
 * Holds the settings of a human task node as plain properties behind getters and setters:
 * participants and their range, decision options, in and out messages, a skip condition, nested
 * setting objects, page and summary strings, task listeners and boolean switches. clone makes a
 * new UserTask and fills it through setValues. setValues first lets Task copy its own state, then
 * copies this class's fields. Strings and booleans are assigned, each nested setting object is
 * cloned, and each list property gets a new list of element clones. The list fields start empty,
 * so a new node hands out empty lists rather than null.
 */
package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonFormat;

import kd.bos.workflow.engine.impl.persistence.entity.management.BaseConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;

/**
 * 人工任务节点：参与人、决策项、消息与各项审批设置
 */
public class UserTask extends Task implements IMessageSupport, IEntitySupport, ISupportSkipCondition {

	/**
	 * Fixed, so serialized nodes stay readable while the class's fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Entity id; with entityName and entityNumber below, setValues copies it as a plain string.
	 */
	protected String entityId;

	protected String entityName;

	protected String entityNumber;

	/**
	 * Starts empty, so getInMsg returns a list for a new node unless setInMsg(null) was called;
	 * setValues fills a fresh list with a clone of each message.
	 */
	protected List<MessageSendModel> inMsg = new ArrayList<>();

	/**
	 * Same rules as inMsg: it starts empty and setValues copies it element by element.
	 */
	protected List<MessageSendModel> outMsg = new ArrayList<>();

	/**
	 * Null when the node has no skip condition; setValues then copies null, otherwise a clone.
	 */
	protected ConditionalRuleEntity skipCondition;

	/**
	 * Unlike the other lists, setValues always replaces this one. It is left empty when the
	 * source's list is null.
	 */
	protected List<DecisionOption> decisionOptions = new ArrayList<>();

	/**
	 * setValues stores a clone of this object, or null when the source has none. The same holds
	 * for each single settings object down to expireModel.
	 */
	protected ParticipatantModel participant;

	protected ParticipantRangeSettingModel participantRangeSetting;

	protected AutoAudit autoAudit;

	protected AllowNextPersonSettingModel allowNextPersonSettingModel;

	protected AutoCoordinateModel autoCoordinateModel;

	protected CirculateModel circulateModel;

	protected BillSetting billSetting;

	protected ExpireModel expireModel;

	protected String bizFlowBillSummary;

	protected String floatLayerBillSummary;

	protected String endType;

	/** The node's own task subjects (a single subject object is read as one). */
	@JsonFormat(with = JsonFormat.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
	protected List<BillSubjectModel> subject = new ArrayList<>();

	protected String flowRecordFormatter;

	protected String operationStr;

	protected String processingPage;

	protected String processingMobilePage;

	/**
	 * Copied by setValues as a new list holding a clone of each listener.
	 */
	protected List<ActivitiListener> taskListeners = new ArrayList<>();

	protected boolean allowCoordinate;

	/**
	 * Defaults to true, as allowTransfer does; the other boolean switches default to false.
	 */
	protected boolean allowSendTodo = true;

	protected boolean allowTransfer = true;

	protected boolean backRejectedActivity;

	protected boolean compositeTasks;

	protected boolean hideTaskInCenter;

	public String getEntityId() {
		return entityId;
	}

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	/**
	 * Returns the live list, so adding to it changes this node directly.
	 */
	public List<MessageSendModel> getInMsg() {
		return inMsg;
	}

	/**
	 * Stores the given list itself, not a copy, so later changes to the caller's list show up in
	 * this node.
	 */
	public void setInMsg(List<MessageSendModel> inMsg) {
		this.inMsg = inMsg;
	}

	public List<MessageSendModel> getOutMsg() {
		return outMsg;
	}

	public void setOutMsg(List<MessageSendModel> outMsg) {
		this.outMsg = outMsg;
	}

	public ConditionalRuleEntity getSkipCondition() {
		return skipCondition;
	}

	public void setSkipCondition(ConditionalRuleEntity skipCondition) {
		this.skipCondition = skipCondition;
	}

	public List<DecisionOption> getDecisionOptions() {
		return decisionOptions;
	}

	public void setDecisionOptions(List<DecisionOption> decisionOptions) {
		this.decisionOptions = decisionOptions;
	}

	public ParticipatantModel getParticipant() {
		return participant;
	}

	public void setParticipant(ParticipatantModel participant) {
		this.participant = participant;
	}

	public ParticipantRangeSettingModel getParticipantRangeSetting() {
		return participantRangeSetting;
	}

	public void setParticipantRangeSetting(ParticipantRangeSettingModel participantRangeSetting) {
		this.participantRangeSetting = participantRangeSetting;
	}

	public AutoAudit getAutoAudit() {
		return autoAudit;
	}

	public void setAutoAudit(AutoAudit autoAudit) {
		this.autoAudit = autoAudit;
	}

	public AllowNextPersonSettingModel getAllowNextPersonSettingModel() {
		return allowNextPersonSettingModel;
	}

	public void setAllowNextPersonSettingModel(AllowNextPersonSettingModel allowNextPersonSettingModel) {
		this.allowNextPersonSettingModel = allowNextPersonSettingModel;
	}

	public AutoCoordinateModel getAutoCoordinateModel() {
		return autoCoordinateModel;
	}

	public void setAutoCoordinateModel(AutoCoordinateModel autoCoordinateModel) {
		this.autoCoordinateModel = autoCoordinateModel;
	}

	public CirculateModel getCirculateModel() {
		return circulateModel;
	}

	public void setCirculateModel(CirculateModel circulateModel) {
		this.circulateModel = circulateModel;
	}

	public BillSetting getBillSetting() {
		return billSetting;
	}

	public void setBillSetting(BillSetting billSetting) {
		this.billSetting = billSetting;
	}

	public ExpireModel getExpireModel() {
		return expireModel;
	}

	public void setExpireModel(ExpireModel expireModel) {
		this.expireModel = expireModel;
	}

	public String getBizFlowBillSummary() {
		return bizFlowBillSummary;
	}

	public void setBizFlowBillSummary(String bizFlowBillSummary) {
		this.bizFlowBillSummary = bizFlowBillSummary;
	}

	public String getFloatLayerBillSummary() {
		return floatLayerBillSummary;
	}

	public void setFloatLayerBillSummary(String floatLayerBillSummary) {
		this.floatLayerBillSummary = floatLayerBillSummary;
	}

	public String getEndType() {
		return endType;
	}

	public void setEndType(String endType) {
		this.endType = endType;
	}

	public List<BillSubjectModel> getSubject() {
		return subject;
	}

	public void setSubject(List<BillSubjectModel> subject) {
		this.subject = subject;
	}

	public String getFlowRecordFormatter() {
		return flowRecordFormatter;
	}

	public void setFlowRecordFormatter(String flowRecordFormatter) {
		this.flowRecordFormatter = flowRecordFormatter;
	}

	public String getOperationStr() {
		return operationStr;
	}

	public void setOperationStr(String operationStr) {
		this.operationStr = operationStr;
	}

	public String getProcessingPage() {
		return processingPage;
	}

	public void setProcessingPage(String processingPage) {
		this.processingPage = processingPage;
	}

	public String getProcessingMobilePage() {
		return processingMobilePage;
	}

	public void setProcessingMobilePage(String processingMobilePage) {
		this.processingMobilePage = processingMobilePage;
	}

	public List<ActivitiListener> getTaskListeners() {
		return taskListeners;
	}

	public void setTaskListeners(List<ActivitiListener> taskListeners) {
		this.taskListeners = taskListeners;
	}

	public boolean isAllowCoordinate() {
		return allowCoordinate;
	}

	public void setAllowCoordinate(boolean allowCoordinate) {
		this.allowCoordinate = allowCoordinate;
	}

	public boolean isAllowSendTodo() {
		return allowSendTodo;
	}

	public void setAllowSendTodo(boolean allowSendTodo) {
		this.allowSendTodo = allowSendTodo;
	}

	public boolean isAllowTransfer() {
		return allowTransfer;
	}

	public void setAllowTransfer(boolean allowTransfer) {
		this.allowTransfer = allowTransfer;
	}

	public boolean isBackRejectedActivity() {
		return backRejectedActivity;
	}

	public void setBackRejectedActivity(boolean backRejectedActivity) {
		this.backRejectedActivity = backRejectedActivity;
	}

	public boolean isCompositeTasks() {
		return compositeTasks;
	}

	public void setCompositeTasks(boolean compositeTasks) {
		this.compositeTasks = compositeTasks;
	}

	public boolean isHideTaskInCenter() {
		return hideTaskInCenter;
	}

	public void setHideTaskInCenter(boolean hideTaskInCenter) {
		this.hideTaskInCenter = hideTaskInCenter;
	}

	/**
	 * Builds an empty UserTask and copies this node into it through setValues. Any field added to
	 * the class must also be copied there, or clones lose it.
	 */
	@Override
	public UserTask clone() {
		UserTask clone = new UserTask();
		clone.setValues(this);
		return clone;
	}

	/**
	 * Copies every field of otherElement onto this node, starting with Task's state via
	 * super.setValues; otherElement must not be null. A list property whose source is null is
	 * skipped, so this node keeps its own list in that case.
	 */
	public void setValues(UserTask otherElement) {
		super.setValues(otherElement);
		setEntityId(otherElement.getEntityId());
		setEntityName(otherElement.getEntityName());
		setEntityNumber(otherElement.getEntityNumber());
		// A non-null source list is replaced by a new list of element clones, so each element must
		// be non-null or clone() throws NullPointerException.
		if (otherElement.getInMsg() != null) {
			List<MessageSendModel> copy = new ArrayList<>();
			for (MessageSendModel item : otherElement.getInMsg()) {
				copy.add(item.clone());
			}
			setInMsg(copy);
		}
		if (otherElement.getOutMsg() != null) {
			List<MessageSendModel> copy = new ArrayList<>();
			for (MessageSendModel item : otherElement.getOutMsg()) {
				copy.add(item.clone());
			}
			setOutMsg(copy);
		}
		// The clone is reached through BaseConditionalRuleEntity and cast back to
		// ConditionalRuleEntity. A skip condition of another class would throw ClassCastException
		// here.
		setSkipCondition(otherElement.getSkipCondition() == null ? null : (ConditionalRuleEntity) ((BaseConditionalRuleEntity) otherElement.getSkipCondition()).clone());
		// Each nested settings object is cloned when present and set to null when absent, so the
		// copy holds the clone and not the source's own object.
		setParticipant(otherElement.getParticipant() == null ? null : otherElement.getParticipant().clone());
		setParticipantRangeSetting(otherElement.getParticipantRangeSetting() == null ? null : otherElement.getParticipantRangeSetting().clone());
		setAutoAudit(otherElement.getAutoAudit() == null ? null : otherElement.getAutoAudit().clone());
		setAllowNextPersonSettingModel(otherElement.getAllowNextPersonSettingModel() == null ? null : otherElement.getAllowNextPersonSettingModel().clone());
		setAutoCoordinateModel(otherElement.getAutoCoordinateModel() == null ? null : otherElement.getAutoCoordinateModel().clone());
		setCirculateModel(otherElement.getCirculateModel() == null ? null : otherElement.getCirculateModel().clone());
		setBillSetting(otherElement.getBillSetting() == null ? null : otherElement.getBillSetting().clone());
		// The result of ExpireModel's clone is cast back to ExpireModel before it is stored.
		setExpireModel(otherElement.getExpireModel() == null ? null : (ExpireModel) otherElement.getExpireModel().clone());
		setBizFlowBillSummary(otherElement.getBizFlowBillSummary());
		setFloatLayerBillSummary(otherElement.getFloatLayerBillSummary());
		setEndType(otherElement.getEndType());
		// Subjects follow the same rule as the message lists: each one is cloned into a fresh
		// list, and a null source list leaves this node's list unchanged.
		if (otherElement.getSubject() != null) {
			List<BillSubjectModel> copy = new ArrayList<>();
			for (BillSubjectModel item : otherElement.getSubject()) {
				copy.add(item.clone());
			}
			setSubject(copy);
		}
		setFlowRecordFormatter(otherElement.getFlowRecordFormatter());
		setOperationStr(otherElement.getOperationStr());
		setProcessingPage(otherElement.getProcessingPage());
		setProcessingMobilePage(otherElement.getProcessingMobilePage());
		// Listeners are copied the same way, one clone per listener.
		if (otherElement.getTaskListeners() != null) {
			List<ActivitiListener> copy = new ArrayList<>();
			for (ActivitiListener item : otherElement.getTaskListeners()) {
				copy.add(item.clone());
			}
			setTaskListeners(copy);
		}
		// The boolean switches are copied as plain values, overwriting the true defaults of
		// allowSendTodo and allowTransfer when the source has them false.
		setAllowCoordinate(otherElement.isAllowCoordinate());
		setAllowSendTodo(otherElement.isAllowSendTodo());
		setAllowTransfer(otherElement.isAllowTransfer());
		setBackRejectedActivity(otherElement.isBackRejectedActivity());
		setCompositeTasks(otherElement.isCompositeTasks());
		setHideTaskInCenter(otherElement.isHideTaskInCenter());
		// Assigned directly rather than through the setter, and always with a new list. With a
		// null source list it ends empty, while the other lists keep their previous value.
		decisionOptions = new ArrayList<>();
		if (otherElement.getDecisionOptions() != null) {
			for (DecisionOption option : otherElement.getDecisionOptions()) {
				decisionOptions.add(option.clone());
			}
		}
	}

}
