/*
 * Holds batch approval settings: an on/off flag, a condition rule and a decision string. clone
 * copies them through setValues and gives the copy its own clone of the rule.
 */
package kd.bos.workflow.bpmn.model;

import kd.bos.workflow.engine.impl.persistence.entity.management.BaseConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;

/**
 * 批量审批设置
 */
public class BatchApproveModel extends BaseElement {

	private static final long serialVersionUID = 1L;

	protected boolean batchApprove;

	protected ConditionalRuleEntity batchApproveCond;

	protected String batchApproveDec;

	public boolean isBatchApprove() {
		return batchApprove;
	}

	public void setBatchApprove(boolean batchApprove) {
		this.batchApprove = batchApprove;
	}

	public ConditionalRuleEntity getBatchApproveCond() {
		return batchApproveCond;
	}

	public void setBatchApproveCond(ConditionalRuleEntity batchApproveCond) {
		this.batchApproveCond = batchApproveCond;
	}

	public String getBatchApproveDec() {
		return batchApproveDec;
	}

	public void setBatchApproveDec(String batchApproveDec) {
		this.batchApproveDec = batchApproveDec;
	}

	@Override
	public BatchApproveModel clone() {
		BatchApproveModel clone = new BatchApproveModel();
		clone.setValues(this);
		return clone;
	}

	public void setValues(BatchApproveModel otherElement) {
		super.setValues(otherElement);
		setBatchApprove(otherElement.isBatchApprove());
		// The rule is cloned via a cast to BaseConditionalRuleEntity, so any ConditionalRuleEntity
		// passed to setBatchApproveCond must be of that class or a subclass, or copying raises
		// ClassCastException; null stays null.
		setBatchApproveCond(otherElement.getBatchApproveCond() == null ? null : (ConditionalRuleEntity) ((BaseConditionalRuleEntity) otherElement.getBatchApproveCond()).clone());
		setBatchApproveDec(otherElement.getBatchApproveDec());
	}

}
