/*
 * Event definition naming a message, either as a reference or as an expression, both kept as
 * Strings. clone makes a new MessageEventDefinition and fills it through setValues, which runs the
 * EventDefinition copy first and then copies the two fields.
 */
package kd.bos.workflow.bpmn.model;

public class MessageEventDefinition extends EventDefinition {

	private static final long serialVersionUID = 1L;

	protected String messageRef;

	protected String messageExpression;

	public String getMessageRef() {
		return messageRef;
	}

	public void setMessageRef(String messageRef) {
		this.messageRef = messageRef;
	}

	public String getMessageExpression() {
		return messageExpression;
	}

	public void setMessageExpression(String messageExpression) {
		this.messageExpression = messageExpression;
	}

	@Override
	public MessageEventDefinition clone() {
		MessageEventDefinition clone = new MessageEventDefinition();
		clone.setValues(this);
		return clone;
	}

	public void setValues(MessageEventDefinition otherElement) {
		super.setValues(otherElement);
		setMessageRef(otherElement.getMessageRef());
		setMessageExpression(otherElement.getMessageExpression());
	}

}
