package kd.bos.workflow.design.plugin.validate;

/**
 * A page that shows the result of a process validation (the designer page is one).
 */
public interface IValidateResult {
}
