/*
 * Holds a wait node's entity id, name and number, its timing settings and its in and out message
 * lists, on top of Task. clone fills a new WaitTask through setValues, which copies Task's state
 * first and then the entity strings by value. It then stores a clone of the timing model or null,
 * and a fresh list of cloned messages for each non-null source list. The message lists start
 * empty, and a null source list leaves the target's list unchanged.
 */
package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 等待节点：等到条件成立或事件到来
 */
public class WaitTask extends Task implements IMessageSupport, IEntitySupport {

	private static final long serialVersionUID = 1L;

	protected String entityId;

	protected String entityName;

	protected String entityNumber;

	/**
	 * Null when no timing is set; setValues then stores null rather than a clone.
	 */
	protected TimingModel timingModel;

	protected List<MessageSendModel> inMsg = new ArrayList<>();

	protected List<MessageSendModel> outMsg = new ArrayList<>();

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

	public TimingModel getTimingModel() {
		return timingModel;
	}

	public void setTimingModel(TimingModel timingModel) {
		this.timingModel = timingModel;
	}

	public List<MessageSendModel> getInMsg() {
		return inMsg;
	}

	public void setInMsg(List<MessageSendModel> inMsg) {
		this.inMsg = inMsg;
	}

	public List<MessageSendModel> getOutMsg() {
		return outMsg;
	}

	public void setOutMsg(List<MessageSendModel> outMsg) {
		this.outMsg = outMsg;
	}

	@Override
	public WaitTask clone() {
		WaitTask clone = new WaitTask();
		clone.setValues(this);
		return clone;
	}

	public void setValues(WaitTask otherElement) {
		super.setValues(otherElement);
		setEntityId(otherElement.getEntityId());
		setEntityName(otherElement.getEntityName());
		setEntityNumber(otherElement.getEntityNumber());
		setTimingModel(otherElement.getTimingModel() == null ? null : otherElement.getTimingModel().clone());
		// Each message is cloned into a new list, so a null element would throw
		// NullPointerException.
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
	}

}
