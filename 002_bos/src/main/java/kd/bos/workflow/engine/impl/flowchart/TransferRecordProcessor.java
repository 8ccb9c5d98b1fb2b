/*
 * Flags an approval record item as transferred when the shared parameters hold a transfer log for
 * its task and user, and appends the log's owner name to the item's message. When the log also has
 * an opinion, that opinion is appended as well.
 */
package kd.bos.workflow.engine.impl.flowchart;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;

public class TransferRecordProcessor {
	
	private SharedParameters parameters;
	
	public TransferRecordProcessor(SharedParameters parameters) {
		this.parameters = parameters;
	}
	
	/**
	 * Items without a task id are left untouched. Otherwise the message is always passed through
	 * getMessage, which hands it back unchanged when no transfer log exists.
	 */
	public void processApprovalRecords(IApprovalRecordItem item) {
		if (WfUtils.isEmpty(item.getTaskId())) {
			return;
		}
		Long taskId = Long.valueOf(item.getTaskId());
		TaskHandleLogEntity transferLog = parameters.getTaskTranserLog(taskId, item.getUserId());
		if (transferLog != null) {
			item.setShowTransferRecord(true);
		}
		String message = item.getMessage();
		item.setMessage(getMessage(message, transferLog));
	}

	protected String getMessage(String message, TaskHandleLogEntity transferLog) {
		if (transferLog != null) {
			// A null or empty message becomes "" so the formatted text never begins with "null"
			// before the parenthesised transfer details.
			message = WfUtils.isEmpty(message) ? "" : message;
			ILocaleString ownerNameILS = transferLog.getOwnerFormat();
			String ownerName = ownerNameILS.getLocaleValue();
			String opinion = transferLog.getOpinion().getLocaleValue();
			// Two localized templates are used: one carries the opinion, and the shorter one is
			// used when the opinion is empty.
			if (WfUtils.isNotEmpty(opinion)) {
				return String.format(ResManager.loadKDString("%s (%s人：%s，意见：%s )", "TransferRecordProcessor_1", "bos-wf-engine"), message,WfConfigurationUtil.getTransferName(), ownerName, opinion);
			} else {
				return String.format(ResManager.loadKDString("%s (%s人：%s)", "TransferRecordProcessor_2", "bos-wf-engine"), message,WfConfigurationUtil.getTransferName(), ownerName);
			}
		}
		return message;
	}

}
