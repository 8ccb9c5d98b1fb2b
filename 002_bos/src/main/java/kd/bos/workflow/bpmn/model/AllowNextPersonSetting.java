package kd.bos.workflow.bpmn.model;

/**
 * 允许指定下一节点参与人的场景与方式
 */
public class AllowNextPersonSetting extends BaseElement {

	private static final long serialVersionUID = 1L;

	protected String allowNextPersonScene;

	protected String allowNextPersonWayAssign;

	protected String sceneNextNodeAssignValue;

	protected boolean reAssignPerson;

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

	public boolean isReAssignPerson() {
		return reAssignPerson;
	}

	public void setReAssignPerson(boolean reAssignPerson) {
		this.reAssignPerson = reAssignPerson;
	}

	@Override
	public AllowNextPersonSetting clone() {
		AllowNextPersonSetting clone = new AllowNextPersonSetting();
		clone.setValues(this);
		return clone;
	}

	public void setValues(AllowNextPersonSetting otherElement) {
		super.setValues(otherElement);
		setAllowNextPersonScene(otherElement.getAllowNextPersonScene());
		setAllowNextPersonWayAssign(otherElement.getAllowNextPersonWayAssign());
		setSceneNextNodeAssignValue(otherElement.getSceneNextNodeAssignValue());
		setReAssignPerson(otherElement.isReAssignPerson());
	}

}
