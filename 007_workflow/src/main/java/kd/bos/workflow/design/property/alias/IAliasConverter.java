package kd.bos.workflow.design.property.alias;

/**
 * Turns a configuration value into the text (alias) the configure panel shows for it.
 */
public interface IAliasConverter {

	/**
	 * Must not return null. Both shown converters return "" for a null value.
	 */
	String convert(Object value);
}
