/*
 * Passes a Circulate setting's participant to BaseDataHelper.recordParticipants with the record
 * and the procDefId and schemeId values. Records of other types, or without a participant, are
 * skipped.
 */
package kd.bos.workflow.bpmn.model.basedata;

import kd.bos.workflow.bpmn.model.Circulate;

/**
 * 传阅人的基础资料引用
 */
public class CirculateProcessor implements IBaseDataProcessor {

	@Override
	public void process(BaseDataRecord baseDataRecord, Long procDefId, Long schemeId) {
		if (baseDataRecord.getBaseData() instanceof Circulate) {
			Circulate circulate = (Circulate) baseDataRecord.getBaseData();
			if (circulate.getParticipant() != null) {
				BaseDataHelper.recordParticipants(circulate.getParticipant(), baseDataRecord, procDefId, schemeId);
			}
		}
	}

}
