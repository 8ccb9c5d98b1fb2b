/*
 * Records who a message goes to. For a MessageSendModel record with a receiver, that receiver goes
 * to BaseDataHelper.recordParticipants; other records, and messages without a receiver, are
 * skipped.
 */
package kd.bos.workflow.bpmn.model.basedata;

import kd.bos.workflow.bpmn.model.MessageSendModel;

/**
 * 消息接收人的基础资料引用
 */
public class MessageSendProcessor implements IBaseDataProcessor {

	@Override
	public void process(BaseDataRecord baseDataRecord, Long procDefId, Long schemeId) {
		if (baseDataRecord.getBaseData() instanceof MessageSendModel) {
			MessageSendModel message = (MessageSendModel) baseDataRecord.getBaseData();
			if (message.getReceiver() != null) {
				BaseDataHelper.recordParticipants(message.getReceiver(), baseDataRecord, procDefId, schemeId);
			}
		}
	}

}
