/*
 * Holds an operation number and a config string, and tags itself "expireOperation" for IBaseData;
 * clone copies both strings after the id and number.
 */
package kd.bos.workflow.bpmn.model;

import kd.bos.workflow.bpmn.model.basedata.IBaseData;

/**
 * 到期处理动作；config 是动作参数的 JSON
 */
public class ExpireOperation extends BaseElement implements IBaseData {

	private static final long serialVersionUID = 1L;

	/**
	 * Stored and copied as raw text; nothing here parses or checks it.
	 */
	protected String config;

	protected String operationNumber;

	public String getConfig() {
		return config;
	}

	public void setConfig(String config) {
		this.config = config;
	}

	public String getOperationNumber() {
		return operationNumber;
	}

	public void setOperationNumber(String operationNumber) {
		this.operationNumber = operationNumber;
	}

	@Override
	public String getBaseDataType() {
		return "expireOperation";
	}

	@Override
	public ExpireOperation clone() {
		ExpireOperation clone = new ExpireOperation();
		clone.setValues(this);
		return clone;
	}

	public void setValues(ExpireOperation otherElement) {
		super.setValues(otherElement);
		setConfig(otherElement.getConfig());
		setOperationNumber(otherElement.getOperationNumber());
	}

}
