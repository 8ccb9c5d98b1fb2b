/*
 * Holds a node's automatic approval settings: whether participants count as auto auditors, the
 * decision and opinion to apply when a condition matches, a handler string, an on/off flag and the
 * condition rule itself. clone builds an empty instance and setValues copies every field onto it.
 * The rule is copied through its own clone, so the copy does not share it with the source.
 */
package kd.bos.workflow.bpmn.model;

import kd.bos.workflow.engine.impl.persistence.entity.management.BaseConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntityImpl;

/**
 * 自动审批设置：条件成立时按给定决策与意见自动处理
 */
public class AutoAudit extends BaseElement {

	private static final long serialVersionUID = 1L;

	/**
	 * Boxed Boolean, so it has three states; null is distinct from false and is copied as is.
	 */
	protected Boolean participantAsAutoAuditor;

	protected String autoDecisionWhenMatch;

	protected String autoOpinionWhenMatch;

	protected String processHandler;

	protected boolean autoAuditWhenMatch;

	protected ConditionalRuleEntityImpl autoAuditCondition;

	public Boolean getParticipantAsAutoAuditor() {
		return participantAsAutoAuditor;
	}

	public void setParticipantAsAutoAuditor(Boolean participantAsAutoAuditor) {
		this.participantAsAutoAuditor = participantAsAutoAuditor;
	}

	public String getAutoDecisionWhenMatch() {
		return autoDecisionWhenMatch;
	}

	public void setAutoDecisionWhenMatch(String autoDecisionWhenMatch) {
		this.autoDecisionWhenMatch = autoDecisionWhenMatch;
	}

	public String getAutoOpinionWhenMatch() {
		return autoOpinionWhenMatch;
	}

	public void setAutoOpinionWhenMatch(String autoOpinionWhenMatch) {
		this.autoOpinionWhenMatch = autoOpinionWhenMatch;
	}

	public String getProcessHandler() {
		return processHandler;
	}

	public void setProcessHandler(String processHandler) {
		this.processHandler = processHandler;
	}

	public boolean isAutoAuditWhenMatch() {
		return autoAuditWhenMatch;
	}

	public void setAutoAuditWhenMatch(boolean autoAuditWhenMatch) {
		this.autoAuditWhenMatch = autoAuditWhenMatch;
	}

	public ConditionalRuleEntityImpl getAutoAuditCondition() {
		return autoAuditCondition;
	}

	public void setAutoAuditCondition(ConditionalRuleEntityImpl autoAuditCondition) {
		this.autoAuditCondition = autoAuditCondition;
	}

	@Override
	public AutoAudit clone() {
		AutoAudit clone = new AutoAudit();
		clone.setValues(this);
		return clone;
	}

	public void setValues(AutoAudit otherElement) {
		super.setValues(otherElement);
		setParticipantAsAutoAuditor(otherElement.getParticipantAsAutoAuditor());
		setAutoDecisionWhenMatch(otherElement.getAutoDecisionWhenMatch());
		setAutoOpinionWhenMatch(otherElement.getAutoOpinionWhenMatch());
		setProcessHandler(otherElement.getProcessHandler());
		setAutoAuditWhenMatch(otherElement.isAutoAuditWhenMatch());
		// The rule is cloned through the BaseConditionalRuleEntity cast and the result is cast
		// back to ConditionalRuleEntityImpl, so a value outside that hierarchy raises
		// ClassCastException; a null rule stays null.
		setAutoAuditCondition(otherElement.getAutoAuditCondition() == null ? null : (ConditionalRuleEntityImpl) ((BaseConditionalRuleEntity) otherElement.getAutoAuditCondition()).clone());
	}

}
