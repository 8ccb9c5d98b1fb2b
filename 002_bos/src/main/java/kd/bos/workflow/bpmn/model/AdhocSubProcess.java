/*
 * Adds a completion condition, an ordering string and a cancel-remaining flag to SubProcess. clone
 * builds a new instance and copies the SubProcess part first, then these three fields.
 */
package kd.bos.workflow.bpmn.model;

/**
 * 自由子流程
 */
public class AdhocSubProcess extends SubProcess {

	private static final long serialVersionUID = 1L;

	protected String completionCondition;

	protected String ordering;

	/**
	 * Defaults to true, so a new instance cancels remaining instances unless set to false. A clone
	 * takes the source's value rather than this default.
	 */
	protected boolean cancelRemainingInstances = true;

	public String getCompletionCondition() {
		return completionCondition;
	}

	public void setCompletionCondition(String completionCondition) {
		this.completionCondition = completionCondition;
	}

	public String getOrdering() {
		return ordering;
	}

	public void setOrdering(String ordering) {
		this.ordering = ordering;
	}

	public boolean isCancelRemainingInstances() {
		return cancelRemainingInstances;
	}

	public void setCancelRemainingInstances(boolean cancelRemainingInstances) {
		this.cancelRemainingInstances = cancelRemainingInstances;
	}

	@Override
	public AdhocSubProcess clone() {
		AdhocSubProcess clone = new AdhocSubProcess();
		clone.setValues(this);
		return clone;
	}

	public void setValues(AdhocSubProcess otherElement) {
		super.setValues(otherElement);
		setCompletionCondition(otherElement.getCompletionCondition());
		setOrdering(otherElement.getOrdering());
		setCancelRemainingInstances(otherElement.isCancelRemainingInstances());
	}

}
