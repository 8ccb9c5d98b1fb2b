/*
 * Holds batch rejection settings: an on/off flag, a condition rule, a decision string and a node
 * string. clone goes through setValues, which copies the strings and the flag as they are and
 * gives the copy its own clone of the rule.
 */
package kd.bos.workflow.bpmn.model;

import kd.bos.workflow.engine.impl.persistence.entity.management.BaseConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;

/**
 * 批量驳回设置
 */
public class BatchRejectModel extends BaseElement {

	private static final long serialVersionUID = 1L;

	protected boolean batchReject;

	protected ConditionalRuleEntity batchRejectCond;

	protected String batchRejectDec;

	/**
	 * Kept as a plain string; setValues copies it as is and does no lookup of any node.
	 */
	protected String batchRejectNode;

	public boolean isBatchReject() {
		return batchReject;
	}

	public void setBatchReject(boolean batchReject) {
		this.batchReject = batchReject;
	}

	public ConditionalRuleEntity getBatchRejectCond() {
		return batchRejectCond;
	}

	public void setBatchRejectCond(ConditionalRuleEntity batchRejectCond) {
		this.batchRejectCond = batchRejectCond;
	}

	public String getBatchRejectDec() {
		return batchRejectDec;
	}

	public void setBatchRejectDec(String batchRejectDec) {
		this.batchRejectDec = batchRejectDec;
	}

	public String getBatchRejectNode() {
		return batchRejectNode;
	}

	public void setBatchRejectNode(String batchRejectNode) {
		this.batchRejectNode = batchRejectNode;
	}

	@Override
	public BatchRejectModel clone() {
		BatchRejectModel clone = new BatchRejectModel();
		clone.setValues(this);
		return clone;
	}

	public void setValues(BatchRejectModel otherElement) {
		super.setValues(otherElement);
		setBatchReject(otherElement.isBatchReject());
		// Same cast as in the other rule holders: the rule must extend BaseConditionalRuleEntity
		// to be cloned, and a null rule is copied as null.
		setBatchRejectCond(otherElement.getBatchRejectCond() == null ? null : (ConditionalRuleEntity) ((BaseConditionalRuleEntity) otherElement.getBatchRejectCond()).clone());
		setBatchRejectDec(otherElement.getBatchRejectDec());
		setBatchRejectNode(otherElement.getBatchRejectNode());
	}

}
