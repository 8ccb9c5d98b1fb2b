/*
 * Holds one default comment tied to a decision, together with the defaudit flag. clone copies the
 * BaseElement part, then content, decision and the flag, into a new instance.
 */
package kd.bos.workflow.bpmn.model;

/**
 * 审批意见：按决策给出的默认意见
 */
public class AuditComment extends BaseElement {

	private static final long serialVersionUID = 1L;

	protected String content;

	protected String decision;

	/**
	 * Primitive, so it is false unless set and, unlike a Boolean field, never null.
	 */
	protected boolean defaudit;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getDecision() {
		return decision;
	}

	public void setDecision(String decision) {
		this.decision = decision;
	}

	public boolean isDefaudit() {
		return defaudit;
	}

	public void setDefaudit(boolean defaudit) {
		this.defaudit = defaudit;
	}

	@Override
	public AuditComment clone() {
		AuditComment clone = new AuditComment();
		clone.setValues(this);
		return clone;
	}

	public void setValues(AuditComment otherElement) {
		super.setValues(otherElement);
		setContent(otherElement.getContent());
		setDecision(otherElement.getDecision());
		setDefaudit(otherElement.isDefaudit());
	}

}
