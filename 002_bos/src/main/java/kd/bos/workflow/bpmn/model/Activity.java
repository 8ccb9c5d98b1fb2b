package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnore;

import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;

/**
 * Node that does work: tasks, call activities and sub-processes. Boundary events hang from it.
 */
public abstract class Activity extends FlowNode {

	private static final long serialVersionUID = 1L;

	protected boolean forCompensation;

	/**
	 * Left out of the JSON and not copied by setValues, so a copy keeps its own list.
	 */
	@JsonIgnore
	protected List<BoundaryEvent> boundaryEvents = new ArrayList<>();

	protected List<MapExceptionEntry> mapExceptions = new ArrayList<>();

	public boolean isForCompensation() {
		return forCompensation;
	}

	public void setForCompensation(boolean forCompensation) {
		this.forCompensation = forCompensation;
	}

	public List<BoundaryEvent> getBoundaryEvents() {
		return boundaryEvents;
	}

	public void setBoundaryEvents(List<BoundaryEvent> boundaryEvents) {
		this.boundaryEvents = boundaryEvents;
	}

	public List<MapExceptionEntry> getMapExceptions() {
		return mapExceptions;
	}

	public void setMapExceptions(List<MapExceptionEntry> mapExceptions) {
		this.mapExceptions = mapExceptions;
	}

	/**
	 * When a node is copied under a new id, the expressions of a rule that name the old id are
	 * made to name the new one.
	 */
	protected void copyForConditionalRuleEntity(ConditionalRuleEntity rule, String oldValue, String newValue) {
		// If the rule or either id is null, the rule is left unchanged.
		if (rule == null || oldValue == null || newValue == null) {
			return;
		}
		if (rule.getExpression() != null) {
			// Every plain-text occurrence of the old id is replaced, not only whole-id matches.
			rule.setExpression(rule.getExpression().replace(oldValue, newValue));
		}
	}

	public void setValues(Activity otherActivity) {
		super.setValues(otherActivity);
		setForCompensation(otherActivity.isForCompensation());
		// A fresh list is made, so the copy does not share the source's list, though it holds the
		// same entries. A null source list gives an empty one.
		mapExceptions = new ArrayList<>();
		if (otherActivity.getMapExceptions() != null) {
			mapExceptions.addAll(otherActivity.getMapExceptions());
		}
	}

}
