/*
 * Holds the allowed and blocked participant lists that bound who may be chosen. Being both a
 * dynamic partial and a base data item, it is listed by ModelPartCollector under
 * "personRangeSetting" in the partial map and under "participantRange" in the base data map. clone
 * builds a new instance whose lists hold clones of each participant row.
 */
package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.bpmn.model.basedata.IBaseData;
import kd.bos.workflow.bpmn.model.dynamicpartial.IDynamicPartial;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;

/**
 * 参与人范围：允许名单与黑名单；部件类型 personRangeSetting
 */
public class ParticipantRangeSettingModel extends BaseElement implements IDynamicPartial, IBaseData {

	private static final long serialVersionUID = 1L;

	protected List<ParticipantModelEntityImpl> participantAllow = new ArrayList<>();

	protected List<ParticipantModelEntityImpl> participantBlackList = new ArrayList<>();

	public List<ParticipantModelEntityImpl> getParticipantAllow() {
		return participantAllow;
	}

	public void setParticipantAllow(List<ParticipantModelEntityImpl> participantAllow) {
		this.participantAllow = participantAllow;
	}

	public List<ParticipantModelEntityImpl> getParticipantBlackList() {
		return participantBlackList;
	}

	public void setParticipantBlackList(List<ParticipantModelEntityImpl> participantBlackList) {
		this.participantBlackList = participantBlackList;
	}

	@Override
	public String getPartialType() {
		return "personRangeSetting";
	}

	@Override
	public String getBaseDataType() {
		return "participantRange";
	}

	@Override
	public ParticipantRangeSettingModel clone() {
		ParticipantRangeSettingModel clone = new ParticipantRangeSettingModel();
		clone.setValues(this);
		return clone;
	}

	public void setValues(ParticipantRangeSettingModel otherElement) {
		super.setValues(otherElement);
		// A null list on the source leaves this object's list as it was, which on a fresh clone is
		// the empty list from the field initialiser; otherwise each row goes through its own
		// clone() into a new list, so rows can be added or removed on one object without touching
		// the other's list.
		if (otherElement.getParticipantAllow() != null) {
			List<ParticipantModelEntityImpl> copy = new ArrayList<>();
			for (ParticipantModelEntityImpl item : otherElement.getParticipantAllow()) {
				copy.add(item.clone());
			}
			setParticipantAllow(copy);
		}
		if (otherElement.getParticipantBlackList() != null) {
			List<ParticipantModelEntityImpl> copy = new ArrayList<>();
			for (ParticipantModelEntityImpl item : otherElement.getParticipantBlackList()) {
				copy.add(item.clone());
			}
			setParticipantBlackList(copy);
		}
	}

}
