/*
 * Wraps one AllowNextPersonSetting with the allowNextPersonWhenMatch flag. Its clone is deep for
 * the wrapped setting.
 */
package kd.bos.workflow.bpmn.model;

/**
 * 允许指定下一节点参与人设置
 */
public class AllowNextPersonSettingModel extends BaseElement {

	private static final long serialVersionUID = 1L;

	protected AllowNextPersonSetting allowNextPersonSetting;

	/**
	 * Plain boolean, so it is false unless set and can never be null.
	 */
	protected boolean allowNextPersonWhenMatch;

	public AllowNextPersonSetting getAllowNextPersonSetting() {
		return allowNextPersonSetting;
	}

	public void setAllowNextPersonSetting(AllowNextPersonSetting allowNextPersonSetting) {
		this.allowNextPersonSetting = allowNextPersonSetting;
	}

	public boolean isAllowNextPersonWhenMatch() {
		return allowNextPersonWhenMatch;
	}

	public void setAllowNextPersonWhenMatch(boolean allowNextPersonWhenMatch) {
		this.allowNextPersonWhenMatch = allowNextPersonWhenMatch;
	}

	@Override
	public AllowNextPersonSettingModel clone() {
		AllowNextPersonSettingModel clone = new AllowNextPersonSettingModel();
		clone.setValues(this);
		return clone;
	}

	public void setValues(AllowNextPersonSettingModel otherElement) {
		super.setValues(otherElement);
		// The nested setting is cloned, not shared, so changing the copy's setting leaves the
		// source's alone. A null setting stays null instead of calling clone() on it.
		setAllowNextPersonSetting(otherElement.getAllowNextPersonSetting() == null ? null : otherElement.getAllowNextPersonSetting().clone());
		setAllowNextPersonWhenMatch(otherElement.isAllowNextPersonWhenMatch());
	}

}
