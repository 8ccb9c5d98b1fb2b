/*
 * Extends CallActivity with a bill task id string and an enable flag. setValues lets CallActivity
 * copy its part first and then copies these two, so clone returns a full copy of both layers.
 */
package kd.bos.workflow.bpmn.model;

/**
 * 单据任务节点内的子流程
 */
public class BillTaskCallActivity extends CallActivity {

	private static final long serialVersionUID = 1L;

	protected String billTaskId;

	/**
	 * Defaults to false, like any unset boolean field.
	 */
	protected boolean enableCallActivity;

	public String getBillTaskId() {
		return billTaskId;
	}

	public void setBillTaskId(String billTaskId) {
		this.billTaskId = billTaskId;
	}

	public boolean isEnableCallActivity() {
		return enableCallActivity;
	}

	public void setEnableCallActivity(boolean enableCallActivity) {
		this.enableCallActivity = enableCallActivity;
	}

	@Override
	public BillTaskCallActivity clone() {
		BillTaskCallActivity clone = new BillTaskCallActivity();
		clone.setValues(this);
		return clone;
	}

	public void setValues(BillTaskCallActivity otherElement) {
		super.setValues(otherElement);
		setBillTaskId(otherElement.getBillTaskId());
		setEnableCallActivity(otherElement.isEnableCallActivity());
	}

}
