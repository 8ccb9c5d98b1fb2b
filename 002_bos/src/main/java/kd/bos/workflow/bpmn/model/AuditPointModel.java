/*
 * Groups a list of AuditPoint entries with a when-match flag. clone builds a new list of cloned
 * entries, so the two models never share AuditPoint objects.
 */
package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 审批检查点设置
 */
public class AuditPointModel extends BaseElement {

	private static final long serialVersionUID = 1L;

	/**
	 * Starts as an empty list, not null, unless setAuditPoints replaces it.
	 */
	protected List<AuditPoint> auditPoints = new ArrayList<>();

	protected boolean auditPointWhenMatch;

	public List<AuditPoint> getAuditPoints() {
		return auditPoints;
	}

	public void setAuditPoints(List<AuditPoint> auditPoints) {
		this.auditPoints = auditPoints;
	}

	public boolean isAuditPointWhenMatch() {
		return auditPointWhenMatch;
	}

	public void setAuditPointWhenMatch(boolean auditPointWhenMatch) {
		this.auditPointWhenMatch = auditPointWhenMatch;
	}

	@Override
	public AuditPointModel clone() {
		AuditPointModel clone = new AuditPointModel();
		clone.setValues(this);
		return clone;
	}

	public void setValues(AuditPointModel otherElement) {
		super.setValues(otherElement);
		// A null source list skips the copy, leaving the clone's own empty list in place rather
		// than null.
		if (otherElement.getAuditPoints() != null) {
			List<AuditPoint> copy = new ArrayList<>();
			for (AuditPoint item : otherElement.getAuditPoints()) {
				copy.add(item.clone());
			}
			setAuditPoints(copy);
		}
		setAuditPointWhenMatch(otherElement.isAuditPointWhenMatch());
	}

}
