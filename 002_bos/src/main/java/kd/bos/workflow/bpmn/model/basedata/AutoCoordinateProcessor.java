/*
 * Records the participant references of an auto-coordinate setting. When the record's base data is
 * an AutoCoordinate with a participant, that participant goes to BaseDataHelper.recordParticipants
 * with the record and both ids; any other record is ignored.
 */
package kd.bos.workflow.bpmn.model.basedata;

import kd.bos.workflow.bpmn.model.AutoCoordinate;

/**
 * 自动协办人的基础资料引用
 */
public class AutoCoordinateProcessor implements IBaseDataProcessor {

	@Override
	public void process(BaseDataRecord baseDataRecord, Long procDefId, Long schemeId) {
		if (baseDataRecord.getBaseData() instanceof AutoCoordinate) {
			AutoCoordinate coordinate = (AutoCoordinate) baseDataRecord.getBaseData();
			if (coordinate.getParticipant() != null) {
				BaseDataHelper.recordParticipants(coordinate.getParticipant(), baseDataRecord, procDefId, schemeId);
			}
		}
	}

}
