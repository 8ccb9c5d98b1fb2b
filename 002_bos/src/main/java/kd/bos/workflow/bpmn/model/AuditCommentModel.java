/*
 * Groups a list of AuditComment entries with a when-match flag. clone copies the list entry by
 * entry, so the two models never share AuditComment objects.
 */
package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 审批意见设置
 */
public class AuditCommentModel extends BaseElement {

	private static final long serialVersionUID = 1L;

	/**
	 * Starts as an empty list, not null, unless setAuditComments replaces it.
	 */
	protected List<AuditComment> auditComments = new ArrayList<>();

	protected boolean auditCommentWhenMatch;

	public List<AuditComment> getAuditComments() {
		return auditComments;
	}

	public void setAuditComments(List<AuditComment> auditComments) {
		this.auditComments = auditComments;
	}

	public boolean isAuditCommentWhenMatch() {
		return auditCommentWhenMatch;
	}

	public void setAuditCommentWhenMatch(boolean auditCommentWhenMatch) {
		this.auditCommentWhenMatch = auditCommentWhenMatch;
	}

	@Override
	public AuditCommentModel clone() {
		AuditCommentModel clone = new AuditCommentModel();
		clone.setValues(this);
		return clone;
	}

	public void setValues(AuditCommentModel otherElement) {
		super.setValues(otherElement);
		// If the source list is null, this step is skipped and the copy keeps the fresh empty list
		// it was built with instead of taking null. Otherwise a new list of clones replaces it.
		if (otherElement.getAuditComments() != null) {
			List<AuditComment> copy = new ArrayList<>();
			for (AuditComment item : otherElement.getAuditComments()) {
				copy.add(item.clone());
			}
			setAuditComments(copy);
		}
		setAuditCommentWhenMatch(otherElement.isAuditCommentWhenMatch());
	}

}
