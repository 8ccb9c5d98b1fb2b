/*
 * Holds a task node's timeout settings and can copy itself: a timeout value, its type and unit as
 * strings, a boolean flag, and a list of TimeControl entries.
 */
package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 任务节点超时配置
 *
 */
public class ExpireModel extends BaseElement {

	private static final long serialVersionUID = -4145500634693099810L;

	/**
	 * 超时时间
	 */
	private String expireTime;

	/**
	 * 时间控制器
	 */
	private List<TimeControl> timeControls;

	/**
	 * 是否覆盖基础信息配置的提醒规则
	 */
	private boolean expirebtn;
	
	/**
	 * expireType and timeUnit, like expireTime, are free strings, and nothing here restricts them
	 * to a set of values.
	 */
	private String expireType;
	
	private String timeUnit;

	public String getExpireTime() {
		return expireTime;
	}

	public void setExpireTime(String expireTime) {
		this.expireTime = expireTime;
	}

	public List<TimeControl> getTimeControls() {
		return timeControls;
	}

	public void setTimeControls(List<TimeControl> timeControls) {
		this.timeControls = timeControls;
	}

	public boolean isExpirebtn() {
		return expirebtn;
	}

	public void setExpirebtn(boolean expirebtn) {
		this.expirebtn = expirebtn;
	}

	public String getExpireType() {
		return expireType;
	}

	public void setExpireType(String expireType) {
		this.expireType = expireType;
	}

	public String getTimeUnit() {
		return timeUnit;
	}

	public void setTimeUnit(String timeUnit) {
		this.timeUnit = timeUnit;
	}

	/**
	 * Builds a new ExpireModel carrying number and id from BaseElement and every field of this
	 * class. The TimeControl list is rebuilt from each entry's own clone, so adding to or removing
	 * from the copy's list leaves this model's list untouched.
	 */
	@Override
	public BaseElement clone() {
		ExpireModel model = new ExpireModel();
		model.setNumber(this.number);
		model.setId(this.id);
		model.setExpireTime(expireTime);
		model.setExpirebtn(expirebtn);
		model.setExpireType(expireType);
		model.setTimeUnit(timeUnit);
		// timeControls is never initialised here, so a model whose list was never set
		// gets a copy with an empty list.
		List<TimeControl> tcs = new ArrayList<>(timeControls == null ? 0 : timeControls.size());
		if (timeControls != null) {
			for (TimeControl tc : timeControls) {
				tcs.add(tc.clone());
			}
		}
		model.setTimeControls(tcs);
		return model;
	}

}
