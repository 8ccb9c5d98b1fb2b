package kd.bos.workflow.bpmn.model;

/**
 * What an event waits for or throws: timer, signal, message, error, cancel, compensation.
 */
public abstract class EventDefinition extends BaseElement {

	private static final long serialVersionUID = 1L;

	/**
	 * Redeclared with the narrower return type so Event.setValues can add clones without a cast.
	 */
	@Override
	public abstract EventDefinition clone();

}
