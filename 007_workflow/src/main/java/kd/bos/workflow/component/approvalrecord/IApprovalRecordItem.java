package kd.bos.workflow.component.approvalrecord;

import java.util.List;

/**
 * One record of the approval history: who handled which task of which node, when, with what
 * decision and comment.
 */
public interface IApprovalRecordItem {

	/**
	 * Task, group and node ids are strings, while user and owner ids are Long.
	 */
	String getTaskId();

	String getGroupId();

	String getActivityId();

	/** The node name when the record comes from a third-party comment. */
	String getSubactivityname();

	void setActivityName(String activityName);

	/** Where the record comes from (e.g. "thirdComment"). */
	String getSource();

	Long getUserId();

	Long getOwnerId();

	String getUserStr();

	void setUserStr(String userStr);

	String getAssignee();

	void setAssignee(String assignee);

	String getOpenId();

	void setOpenId(String openId);

	String getCommentId();

	void setCommentId(String commentId);

	String getMessage();

	void setMessage(String message);

	String getDecisionType();

	String getTime();

	/**
	 * The fields below are only set on the item: the caller fills them in for display after the
	 * record is read.
	 */
	void setAvatar(String avatar);

	void setCoordinate(boolean coordinate);

	void setOwnerName(String ownerName);

	void setResult(String result);

	void setShowTransferRecord(boolean showTransferRecord);

	void setState(String state);

	void setType(String type);

	void setAttachments(List<ApprovalAttachmentInfo> attachments);
}
