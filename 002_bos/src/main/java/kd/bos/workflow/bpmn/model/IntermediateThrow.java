package kd.bos.workflow.bpmn.model;

/**
 * Node that may trigger compensation and maps thrown error codes.
 */
public interface IntermediateThrow {

	boolean isTriggerCompensation();

	void setTriggerCompensation(boolean triggerCompensation);

	/**
	 * All mapped codes are held as one string, not a list.
	 */
	String getMapperThrowableCodes();

	void setMapperThrowableCodes(String mapperThrowableCodes);

}
