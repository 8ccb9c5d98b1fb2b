package kd.bos.workflow.bpmn.model.property.semantic;

/**
 * Turns a stored property value into words a person reads in the model change log, and names the
 * property.
 */
public interface Semanticizer {

	/**
	 * elementType is passed so one value may read differently per element.
	 */
	String convert(String value, String elementType);

	String translate(String prop);

}
