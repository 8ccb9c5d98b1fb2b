/*
 * Wraps one AutoCoordinate; clone and setValues copy the id and number and give the copy its own
 * clone of the wrapped coordinate, or null when there is none.
 */
package kd.bos.workflow.bpmn.model;

/**
 * 自动协办设置
 */
public class AutoCoordinateModel extends BaseElement {

	private static final long serialVersionUID = 1L;

	protected AutoCoordinate autoCoordinate;

	public AutoCoordinate getAutoCoordinate() {
		return autoCoordinate;
	}

	public void setAutoCoordinate(AutoCoordinate autoCoordinate) {
		this.autoCoordinate = autoCoordinate;
	}

	@Override
	public AutoCoordinateModel clone() {
		AutoCoordinateModel clone = new AutoCoordinateModel();
		clone.setValues(this);
		return clone;
	}

	public void setValues(AutoCoordinateModel otherElement) {
		super.setValues(otherElement);
		setAutoCoordinate(otherElement.getAutoCoordinate() == null ? null : otherElement.getAutoCoordinate().clone());
	}

}
