package kd.bos.workflow.bpmn.model.basedata;

/**
 * Records the base data references of one kind of setting.
 */
public interface IBaseDataProcessor {

	/**
	 * The processors shown do nothing for a record of a class they don't handle.
	 */
	void process(BaseDataRecord baseDataRecord, Long procDefId, Long schemeId);

}
