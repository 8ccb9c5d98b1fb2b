/*
 * For a ParticipantRangeSettingModel record, passes the allow list and then the black list to
 * BaseDataHelper.recordParticipants, each only when it is not null. One record can therefore be
 * recorded twice, once per list; other record types are ignored.
 */
package kd.bos.workflow.bpmn.model.basedata;

import kd.bos.workflow.bpmn.model.ParticipantRangeSettingModel;

/**
 * 参与人范围（允许名单、黑名单）的基础资料引用
 */
public class ParticipantRangeProcessor implements IBaseDataProcessor {

	@Override
	public void process(BaseDataRecord baseDataRecord, Long procDefId, Long schemeId) {
		if (baseDataRecord.getBaseData() instanceof ParticipantRangeSettingModel) {
			ParticipantRangeSettingModel model = (ParticipantRangeSettingModel) baseDataRecord.getBaseData();
			if (model.getParticipantAllow() != null) {
				BaseDataHelper.recordParticipants(model.getParticipantAllow(), baseDataRecord, procDefId, schemeId);
			}
			if (model.getParticipantBlackList() != null) {
				BaseDataHelper.recordParticipants(model.getParticipantBlackList(), baseDataRecord, procDefId, schemeId);
			}
		}
	}

}
