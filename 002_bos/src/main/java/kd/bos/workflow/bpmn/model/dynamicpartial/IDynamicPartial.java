package kd.bos.workflow.bpmn.model.dynamicpartial;

/**
 * Part of a node's settings that is stored apart from the model (participants, receivers,
 * conditions…); the partial type names which processor stores it.
 */
public interface IDynamicPartial {

	/**
	 * The returned name is the key that picks the storing processor.
	 */
	String getPartialType();

}
