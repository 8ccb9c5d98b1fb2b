package kd.bos.workflow.design.property.alias;

/**
 * Makes the alias converters of configuration values.
 */
public class AliasConverterFactory {
}
