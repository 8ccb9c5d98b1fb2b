/*
 * A Task that carries a list of messages (inMsg) and copies them deeply when cloned.
 */
package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;

public class NotifyTask extends Task {

	private static final long serialVersionUID = -3412549907545464958L;
	
	private List<MessageSendModel> inMsg;

	public NotifyTask() {

	}

	public void setInMsg(List<MessageSendModel> inMsg) {
		this.inMsg = inMsg;
	}

	public List<MessageSendModel> getInMsg() {
		return inMsg;
	}

	@Override
	public NotifyTask clone() {
		NotifyTask clone = new NotifyTask();
		clone.setValues(this);
		return clone;
	}

	/**
	 * Runs Task's copy first, then replaces inMsg with a new list of clones of the source's
	 * messages; a null or empty source list gives an empty list, never null.
	 */
	public void setValues(NotifyTask otherElement) {
		super.setValues(otherElement);

		inMsg = new ArrayList<>(3);
		if (otherElement.getInMsg() != null && !otherElement.getInMsg().isEmpty()) {
			for (MessageSendModel sendModel : otherElement.getInMsg()) {
				inMsg.add(sendModel.clone());
			}
		}
	}

}
