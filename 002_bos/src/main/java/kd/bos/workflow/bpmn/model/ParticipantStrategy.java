/*
 * Holds two optional flags for how a node treats an empty participant list and a single
 * participant. The flags are Boolean, so null stands for unset, and clone, through setValues,
 * copies null as null.
 */
package kd.bos.workflow.bpmn.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * 参与人为空或只有一人时的处理
 */
public class ParticipantStrategy extends BaseElement {

	private static final long serialVersionUID = 1L;

	/**
	 * Jackson takes isX methods as getters only when they return primitive boolean, so these
	 * Boolean fields are marked for it directly.
	 */
	@JsonProperty
	protected Boolean emptyParticipant;

	@JsonProperty
	protected Boolean singleParticipant;

	public Boolean isEmptyParticipant() {
		return emptyParticipant;
	}

	public void setEmptyParticipant(Boolean emptyParticipant) {
		this.emptyParticipant = emptyParticipant;
	}

	public Boolean isSingleParticipant() {
		return singleParticipant;
	}

	public void setSingleParticipant(Boolean singleParticipant) {
		this.singleParticipant = singleParticipant;
	}

	@Override
	public ParticipantStrategy clone() {
		ParticipantStrategy clone = new ParticipantStrategy();
		clone.setValues(this);
		return clone;
	}

	public void setValues(ParticipantStrategy otherElement) {
		super.setValues(otherElement);
		setEmptyParticipant(otherElement.isEmptyParticipant());
		setSingleParticipant(otherElement.isSingleParticipant());
	}

}
