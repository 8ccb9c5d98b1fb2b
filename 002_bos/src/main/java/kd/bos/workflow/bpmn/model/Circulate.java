/*
 * Holds a circulation setup: participants, a suggestion and a trigger string. It reports fixed
 * type tags to IDynamicPartial and IBaseData. clone goes through setValues, which clones each
 * participant and copies the strings as they are.
 */
package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.bpmn.model.basedata.IBaseData;
import kd.bos.workflow.bpmn.model.dynamicpartial.IDynamicPartial;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;

/**
 * 传阅：传阅人、意见与触发时机；部件类型 circulator
 */
public class Circulate extends BaseElement implements IDynamicPartial, IBaseData {

	private static final long serialVersionUID = 1L;

	protected List<ParticipantModelEntityImpl> participant = new ArrayList<>();

	protected String suggestion;

	protected String trigger;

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

	public String getTrigger() {
		return trigger;
	}

	public void setTrigger(String trigger) {
		this.trigger = trigger;
	}

	@Override
	public String getPartialType() {
		// The two tags returned by this class are different strings, so a lookup by one does not
		// match the other.
		return "circulator";
	}

	@Override
	public String getBaseDataType() {
		return "circulate";
	}

	@Override
	public Circulate clone() {
		Circulate clone = new Circulate();
		clone.setValues(this);
		return clone;
	}

	public void setValues(Circulate otherElement) {
		super.setValues(otherElement);
		// A null source list is not copied; the target keeps its own list, which is empty on a
		// fresh clone.
		if (otherElement.getParticipant() != null) {
			List<ParticipantModelEntityImpl> copy = new ArrayList<>();
			for (ParticipantModelEntityImpl item : otherElement.getParticipant()) {
				copy.add(item.clone());
			}
			setParticipant(copy);
		}
		setSuggestion(otherElement.getSuggestion());
		setTrigger(otherElement.getTrigger());
	}

}
