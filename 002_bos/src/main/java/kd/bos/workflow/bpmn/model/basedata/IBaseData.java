package kd.bos.workflow.bpmn.model.basedata;

/**
 * Setting that refers to base data (roles, users, org types…); the type names the processor that
 * records the references.
 */
public interface IBaseData {

	/**
	 * The processors shown still check the concrete class, whatever this returns.
	 */
	String getBaseDataType();

}
