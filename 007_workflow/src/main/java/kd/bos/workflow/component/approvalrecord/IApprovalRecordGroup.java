package kd.bos.workflow.component.approvalrecord;

import java.util.List;

/**
 * A group of approval history records (the records of one node, or of one parallel group).
 */
public interface IApprovalRecordGroup {

	/** The group's id. */
	String getGroup();

	/**
	 * The records that belong to this group.
	 */
	List<IApprovalRecordItem> getChildren();
}
