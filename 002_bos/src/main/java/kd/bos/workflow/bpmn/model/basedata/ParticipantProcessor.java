/*
 * For a ParticipatantModel record whose participant is not null, passes that participant with the
 * record and both ids to BaseDataHelper.recordParticipants; records of any other type are left
 * alone.
 */
package kd.bos.workflow.bpmn.model.basedata;

import kd.bos.workflow.bpmn.model.ParticipatantModel;

/**
 * 节点参与人设置的基础资料引用
 */
public class ParticipantProcessor implements IBaseDataProcessor {

	@Override
	public void process(BaseDataRecord baseDataRecord, Long procDefId, Long schemeId) {
		if (baseDataRecord.getBaseData() instanceof ParticipatantModel) {
			ParticipatantModel model = (ParticipatantModel) baseDataRecord.getBaseData();
			if (model.getParticipant() != null) {
				BaseDataHelper.recordParticipants(model.getParticipant(), baseDataRecord, procDefId, schemeId);
			}
		}
	}

}
