/*
 * Holds a node's participant settings: the participant rows, a display text and four flags. It is
 * both a dynamic partial and a base data item and gives "participant" as both types, so
 * ModelPartCollector puts the same object in the "participant" list of each of its maps. clone
 * builds a new instance whose list holds clones of each row and whose other fields are copied as
 * values.
 */
package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.bpmn.model.basedata.IBaseData;
import kd.bos.workflow.bpmn.model.dynamicpartial.IDynamicPartial;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;

/**
 * 节点参与人设置；部件类型 participant
 */
public class ParticipatantModel extends BaseElement implements IDynamicPartial, IBaseData {

	private static final long serialVersionUID = 1L;

	protected List<ParticipantModelEntityImpl> participant = new ArrayList<>();

	protected String displayInfo;

	protected boolean allowNoneParticipant;

	protected boolean displaySetting;

	protected boolean personrangeformanual;

	protected boolean skipNodeWithoutPart;

	public List<ParticipantModelEntityImpl> getParticipant() {
		return participant;
	}

	public void setParticipant(List<ParticipantModelEntityImpl> participant) {
		this.participant = participant;
	}

	public String getDisplayInfo() {
		return displayInfo;
	}

	public void setDisplayInfo(String displayInfo) {
		this.displayInfo = displayInfo;
	}

	public boolean isAllowNoneParticipant() {
		return allowNoneParticipant;
	}

	public void setAllowNoneParticipant(boolean allowNoneParticipant) {
		this.allowNoneParticipant = allowNoneParticipant;
	}

	public boolean isDisplaySetting() {
		return displaySetting;
	}

	public void setDisplaySetting(boolean displaySetting) {
		this.displaySetting = displaySetting;
	}

	public boolean isPersonrangeformanual() {
		return personrangeformanual;
	}

	public void setPersonrangeformanual(boolean personrangeformanual) {
		this.personrangeformanual = personrangeformanual;
	}

	public boolean isSkipNodeWithoutPart() {
		return skipNodeWithoutPart;
	}

	public void setSkipNodeWithoutPart(boolean skipNodeWithoutPart) {
		this.skipNodeWithoutPart = skipNodeWithoutPart;
	}

	@Override
	public String getPartialType() {
		return "participant";
	}

	@Override
	public String getBaseDataType() {
		return "participant";
	}

	@Override
	public ParticipatantModel clone() {
		ParticipatantModel clone = new ParticipatantModel();
		clone.setValues(this);
		return clone;
	}

	public void setValues(ParticipatantModel otherElement) {
		super.setValues(otherElement);
		// A null source list leaves this object's list as it was, the empty list on a fresh clone;
		// otherwise each row is cloned into a new list, so rows can be added or removed on the
		// clone without touching the source's list.
		if (otherElement.getParticipant() != null) {
			List<ParticipantModelEntityImpl> copy = new ArrayList<>();
			for (ParticipantModelEntityImpl item : otherElement.getParticipant()) {
				copy.add(item.clone());
			}
			setParticipant(copy);
		}
		// The remaining fields are a String and primitives, so plain assignment gives the clone
		// its own values.
		setDisplayInfo(otherElement.getDisplayInfo());
		setAllowNoneParticipant(otherElement.isAllowNoneParticipant());
		setDisplaySetting(otherElement.isDisplaySetting());
		setPersonrangeformanual(otherElement.isPersonrangeformanual());
		setSkipNodeWithoutPart(otherElement.isSkipNodeWithoutPart());
	}

}
