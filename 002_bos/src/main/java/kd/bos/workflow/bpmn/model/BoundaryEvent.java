/*
 * Describes an event attached to an activity, kept both as an id string and as an object
 * reference. clone goes through setValues, which copies Event's definitions and then the id, the
 * cancel flag and the compensate flag.
 */
package kd.bos.workflow.bpmn.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * 边界事件，挂在 attachedToRef 指向的活动上
 */
public class BoundaryEvent extends Event {

	private static final long serialVersionUID = 1L;

	protected String attachedToRefId;

	/**
	 * Starts true rather than false; setValues copies whatever value it holds.
	 */
	protected boolean cancelActivity = true;

	protected boolean compensateSavePoint;

	public String getAttachedToRefId() {
		return attachedToRefId;
	}

	public void setAttachedToRefId(String attachedToRefId) {
		this.attachedToRefId = attachedToRefId;
	}

	public boolean isCancelActivity() {
		return cancelActivity;
	}

	public void setCancelActivity(boolean cancelActivity) {
		this.cancelActivity = cancelActivity;
	}

	public boolean isCompensateSavePoint() {
		return compensateSavePoint;
	}

	public void setCompensateSavePoint(boolean compensateSavePoint) {
		this.compensateSavePoint = compensateSavePoint;
	}

	/**
	 * The annotation keeps it out of JSON, and setValues does not copy it, so a clone or an event
	 * read from JSON has only attachedToRefId and a null reference until setAttachedToRef is
	 * called.
	 */
	@JsonIgnore
	protected Activity attachedToRef;

	public Activity getAttachedToRef() {
		return attachedToRef;
	}

	public void setAttachedToRef(Activity attachedToRef) {
		this.attachedToRef = attachedToRef;
	}

	@Override
	public BoundaryEvent clone() {
		BoundaryEvent clone = new BoundaryEvent();
		clone.setValues(this);
		return clone;
	}

	public void setValues(BoundaryEvent otherElement) {
		super.setValues(otherElement);
		setAttachedToRefId(otherElement.getAttachedToRefId());
		setCancelActivity(otherElement.isCancelActivity());
		setCompensateSavePoint(otherElement.isCompensateSavePoint());
	}

}
