/*
 * Wraps one Circulate with a match flag. setValues gives the copy its own clone of the wrapped
 * Circulate, or null when the source has none, so the copy does not share participants with the
 * source.
 */
package kd.bos.workflow.bpmn.model;

/**
 * 传阅设置
 */
public class CirculateModel extends BaseElement {

	private static final long serialVersionUID = 1L;

	protected Circulate circulate;

	protected boolean circulateWhenMatch;

	public Circulate getCirculate() {
		return circulate;
	}

	public void setCirculate(Circulate circulate) {
		this.circulate = circulate;
	}

	public boolean isCirculateWhenMatch() {
		return circulateWhenMatch;
	}

	public void setCirculateWhenMatch(boolean circulateWhenMatch) {
		this.circulateWhenMatch = circulateWhenMatch;
	}

	@Override
	public CirculateModel clone() {
		CirculateModel clone = new CirculateModel();
		clone.setValues(this);
		return clone;
	}

	public void setValues(CirculateModel otherElement) {
		super.setValues(otherElement);
		setCirculate(otherElement.getCirculate() == null ? null : otherElement.getCirculate().clone());
		setCirculateWhenMatch(otherElement.isCirculateWhenMatch());
	}

}
