/*
 * Carries how and when the next node's participants may be chosen, as three strings and one
 * Boolean. clone copies them into a fresh instance after the BaseElement part.
 */
package kd.bos.workflow.bpmn.model;

/**
 * 允许指定下一节点参与人的场景与方式；reAssignPerson 为是否由本节点再次指定
 */
public class AllowNextPersonSetting extends BaseElement {

	private static final long serialVersionUID = 1L;

	protected String allowNextPersonScene;

	protected String allowNextPersonWayAssign;

	protected String sceneNextNodeAssignValue;

	/**
	 * A boxed Boolean that starts as FALSE rather than null. The setter accepts null, and
	 * setValues passes null along when the source holds it, so code that unboxes this value must
	 * allow for null.
	 */
	protected Boolean reAssignPerson = Boolean.FALSE;

	public String getAllowNextPersonScene() {
		return allowNextPersonScene;
	}

	public void setAllowNextPersonScene(String allowNextPersonScene) {
		this.allowNextPersonScene = allowNextPersonScene;
	}

	public String getAllowNextPersonWayAssign() {
		return allowNextPersonWayAssign;
	}

	public void setAllowNextPersonWayAssign(String allowNextPersonWayAssign) {
		this.allowNextPersonWayAssign = allowNextPersonWayAssign;
	}

	public String getSceneNextNodeAssignValue() {
		return sceneNextNodeAssignValue;
	}

	public void setSceneNextNodeAssignValue(String sceneNextNodeAssignValue) {
		this.sceneNextNodeAssignValue = sceneNextNodeAssignValue;
	}

	public Boolean getReAssignPerson() {
		return reAssignPerson;
	}

	public void setReAssignPerson(Boolean reAssignPerson) {
		this.reAssignPerson = reAssignPerson;
	}

	@Override
	public AllowNextPersonSetting clone() {
		AllowNextPersonSetting clone = new AllowNextPersonSetting();
		clone.setValues(this);
		return clone;
	}

	public void setValues(AllowNextPersonSetting otherElement) {
		// Every field is copied by reference. Strings and Boolean are immutable, so the copy
		// shares no mutable state through these fields.
		super.setValues(otherElement);
		setAllowNextPersonScene(otherElement.getAllowNextPersonScene());
		setAllowNextPersonWayAssign(otherElement.getAllowNextPersonWayAssign());
		setSceneNextNodeAssignValue(otherElement.getSceneNextNodeAssignValue());
		setReAssignPerson(otherElement.getReAssignPerson());
	}

}
