/*
 * Holds a coordination setup, a list of participants and a suggestion text, and reports fixed type
 * strings to the partial and base data interfaces. clone runs setValues on a new instance, which
 * copies each participant through its clone.
 */
package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.bpmn.model.basedata.IBaseData;
import kd.bos.workflow.bpmn.model.dynamicpartial.IDynamicPartial;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;

/**
 * 自动协办：协办人与协办意见；部件类型 coordinator
 */
public class AutoCoordinate extends BaseElement implements IDynamicPartial, IBaseData {

	private static final long serialVersionUID = 1L;

	/**
	 * Starts empty so callers can add to it without a null check; setParticipant may still replace
	 * it with null.
	 */
	protected List<ParticipantModelEntityImpl> participant = new ArrayList<>();

	protected String suggestion;

	public List<ParticipantModelEntityImpl> getParticipant() {
		return participant;
	}

	public void setParticipant(List<ParticipantModelEntityImpl> participant) {
		this.participant = participant;
	}

	public String getSuggestion() {
		return suggestion;
	}

	public void setSuggestion(String suggestion) {
		this.suggestion = suggestion;
	}

	@Override
	public String getPartialType() {
		return "coordinator";
	}

	@Override
	public String getBaseDataType() {
		return "autoCoordinate";
	}

	@Override
	public AutoCoordinate clone() {
		AutoCoordinate clone = new AutoCoordinate();
		clone.setValues(this);
		return clone;
	}

	public void setValues(AutoCoordinate otherElement) {
		super.setValues(otherElement);
		// A null source list leaves this object's list untouched; on a fresh clone that is the
		// empty list from the field initializer, so null becomes empty in the copy.
		if (otherElement.getParticipant() != null) {
			List<ParticipantModelEntityImpl> copy = new ArrayList<>();
			for (ParticipantModelEntityImpl item : otherElement.getParticipant()) {
				copy.add(item.clone());
			}
			setParticipant(copy);
		}
		setSuggestion(otherElement.getSuggestion());
	}

}
