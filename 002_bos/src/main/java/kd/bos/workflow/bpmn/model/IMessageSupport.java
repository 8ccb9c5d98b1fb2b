package kd.bos.workflow.bpmn.model;

import java.util.List;

/**
 * Element that sends messages when it is entered (inMsg) and left (outMsg).
 */
public interface IMessageSupport {

	/**
	 * The in and out lists are kept apart, and each setter replaces a whole list.
	 */
	List<MessageSendModel> getInMsg();

	void setInMsg(List<MessageSendModel> inMsg);

	List<MessageSendModel> getOutMsg();

	void setOutMsg(List<MessageSendModel> outMsg);

}
