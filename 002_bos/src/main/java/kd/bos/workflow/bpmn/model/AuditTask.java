/*
 * Extends UserTask with approval settings: five nested models, a participant strategy, an add-sign
 * message map and several flags. clone creates an AuditTask and runs setValues. setValues copies
 * the UserTask part through super.setValues, then gives the copy its own object for each nested
 * model, map and strategy that is not null. Strings and primitives are simply assigned.
 */
package kd.bos.workflow.bpmn.model;

import java.util.HashMap;
import java.util.Map;

/**
 * 审批节点：在人工任务上加批量审批、审批意见、检查点、重复审批人处理等
 */
public class AuditTask extends UserTask {

	private static final long serialVersionUID = 1L;

	/**
	 * Null by default, unlike the list fields of the nested models. setValues keeps null as null.
	 */
	protected Map<String, String> addSignMsg;

	protected AuditCommentModel auditCommentModel;

	protected AuditPointModel auditPointModel;

	protected BatchApproveModel batchApprove;

	protected BatchRejectModel batchReject;

	protected BtnModel btnModel;

	protected ParticipantStrategy participantStrategy;

	protected String repeaterModel;

	/**
	 * The four primitive flags default to false and cannot be null.
	 */
	protected boolean repeaterbtn;

	protected boolean allowRejectAndGoBack;

	protected boolean countersigned;

	protected boolean dynamicReject;

	public Map<String, String> getAddSignMsg() {
		return addSignMsg;
	}

	public void setAddSignMsg(Map<String, String> addSignMsg) {
		this.addSignMsg = addSignMsg;
	}

	public AuditCommentModel getAuditCommentModel() {
		return auditCommentModel;
	}

	public void setAuditCommentModel(AuditCommentModel auditCommentModel) {
		this.auditCommentModel = auditCommentModel;
	}

	public AuditPointModel getAuditPointModel() {
		return auditPointModel;
	}

	public void setAuditPointModel(AuditPointModel auditPointModel) {
		this.auditPointModel = auditPointModel;
	}

	public BatchApproveModel getBatchApprove() {
		return batchApprove;
	}

	public void setBatchApprove(BatchApproveModel batchApprove) {
		this.batchApprove = batchApprove;
	}

	public BatchRejectModel getBatchReject() {
		return batchReject;
	}

	public void setBatchReject(BatchRejectModel batchReject) {
		this.batchReject = batchReject;
	}

	public BtnModel getBtnModel() {
		return btnModel;
	}

	public void setBtnModel(BtnModel btnModel) {
		this.btnModel = btnModel;
	}

	public ParticipantStrategy getParticipantStrategy() {
		return participantStrategy;
	}

	public void setParticipantStrategy(ParticipantStrategy participantStrategy) {
		this.participantStrategy = participantStrategy;
	}

	public String getRepeaterModel() {
		return repeaterModel;
	}

	public void setRepeaterModel(String repeaterModel) {
		this.repeaterModel = repeaterModel;
	}

	public boolean isRepeaterbtn() {
		return repeaterbtn;
	}

	public void setRepeaterbtn(boolean repeaterbtn) {
		this.repeaterbtn = repeaterbtn;
	}

	public boolean isAllowRejectAndGoBack() {
		return allowRejectAndGoBack;
	}

	public void setAllowRejectAndGoBack(boolean allowRejectAndGoBack) {
		this.allowRejectAndGoBack = allowRejectAndGoBack;
	}

	public boolean isCountersigned() {
		return countersigned;
	}

	public void setCountersigned(boolean countersigned) {
		this.countersigned = countersigned;
	}

	public boolean isDynamicReject() {
		return dynamicReject;
	}

	public void setDynamicReject(boolean dynamicReject) {
		this.dynamicReject = dynamicReject;
	}

	@Override
	public AuditTask clone() {
		AuditTask clone = new AuditTask();
		clone.setValues(this);
		return clone;
	}

	public void setValues(AuditTask otherElement) {
		// Superclass fields are copied first, then the approval-specific ones below.
		super.setValues(otherElement);
		// Copied into a new HashMap, so later puts on either map do not reach the other. The copy
		// is always a HashMap, whatever map type the source held, so any key order the source kept
		// is not carried over.
		setAddSignMsg(otherElement.getAddSignMsg() == null ? null : new HashMap<>(otherElement.getAddSignMsg()));
		// Each nested object is replaced by its own clone() rather than shared by reference, so
		// the copy holds different objects from the source. A null value stays null and clone() is
		// not called on it.
		setAuditCommentModel(otherElement.getAuditCommentModel() == null ? null : otherElement.getAuditCommentModel().clone());
		setAuditPointModel(otherElement.getAuditPointModel() == null ? null : otherElement.getAuditPointModel().clone());
		setBatchApprove(otherElement.getBatchApprove() == null ? null : otherElement.getBatchApprove().clone());
		setBatchReject(otherElement.getBatchReject() == null ? null : otherElement.getBatchReject().clone());
		setBtnModel(otherElement.getBtnModel() == null ? null : otherElement.getBtnModel().clone());
		setParticipantStrategy(otherElement.getParticipantStrategy() == null ? null : otherElement.getParticipantStrategy().clone());
		// Strings and primitives are assigned directly; strings are immutable, so the shared
		// reference keeps the two tasks independent here.
		setRepeaterModel(otherElement.getRepeaterModel());
		setRepeaterbtn(otherElement.isRepeaterbtn());
		setAllowRejectAndGoBack(otherElement.isAllowRejectAndGoBack());
		setCountersigned(otherElement.isCountersigned());
		setDynamicReject(otherElement.isDynamicReject());
	}

}
