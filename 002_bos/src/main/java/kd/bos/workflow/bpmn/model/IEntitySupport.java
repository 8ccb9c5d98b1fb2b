package kd.bos.workflow.bpmn.model;

/**
 * Element bound to a business entity (bill).
 */
public interface IEntitySupport {

	/**
	 * Identifies the bound entity by its number, not by an object.
	 */
	String getEntityNumber();

}
