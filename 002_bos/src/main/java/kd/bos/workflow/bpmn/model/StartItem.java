/*
 * Bundles the settings of one start item: an entity number, operation numbers, a node id, a batch
 * number and name, an optional conditional rule and an allowstart flag. All of these are plain
 * values except the rule, which setValues copies through its clone. The other values are copied
 * directly.
 */
package kd.bos.workflow.bpmn.model;

import kd.bos.workflow.engine.impl.persistence.entity.management.BaseConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;

/**
 * 发起设置：单据操作发起流程
 */
public class StartItem extends BaseElement {

	private static final long serialVersionUID = 1L;

	protected String batchnumber;

	protected String batchnumname;

	protected ConditionalRuleEntity condition;

	protected String entitynumber;

	protected String nodeid;

	protected String operationNumbers;

	/**
	 * This is a primitive, so a new or never-set StartItem reports false.
	 */
	protected boolean allowstart;

	public String getBatchnumber() {
		return batchnumber;
	}

	public void setBatchnumber(String batchnumber) {
		this.batchnumber = batchnumber;
	}

	public String getBatchnumname() {
		return batchnumname;
	}

	public void setBatchnumname(String batchnumname) {
		this.batchnumname = batchnumname;
	}

	public ConditionalRuleEntity getCondition() {
		return condition;
	}

	public void setCondition(ConditionalRuleEntity condition) {
		this.condition = condition;
	}

	public String getEntitynumber() {
		return entitynumber;
	}

	public void setEntitynumber(String entitynumber) {
		this.entitynumber = entitynumber;
	}

	public String getNodeid() {
		return nodeid;
	}

	public void setNodeid(String nodeid) {
		this.nodeid = nodeid;
	}

	public String getOperationNumbers() {
		return operationNumbers;
	}

	public void setOperationNumbers(String operationNumbers) {
		this.operationNumbers = operationNumbers;
	}

	public boolean isAllowstart() {
		return allowstart;
	}

	public void setAllowstart(boolean allowstart) {
		this.allowstart = allowstart;
	}

	@Override
	public StartItem clone() {
		StartItem clone = new StartItem();
		clone.setValues(this);
		return clone;
	}

	/**
	 * super copies the base-element fields first, and then each field here is copied in
	 * declaration order.
	 */
	public void setValues(StartItem otherElement) {
		super.setValues(otherElement);
		setBatchnumber(otherElement.getBatchnumber());
		setBatchnumname(otherElement.getBatchnumname());
		// A null condition stays null. Otherwise it must be a BaseConditionalRuleEntity, or the
		// cast throws ClassCastException, and the copy gets the clone's result instead of the
		// shared reference.
		setCondition(otherElement.getCondition() == null ? null : (ConditionalRuleEntity) ((BaseConditionalRuleEntity) otherElement.getCondition()).clone());
		setEntitynumber(otherElement.getEntitynumber());
		setNodeid(otherElement.getNodeid());
		setOperationNumbers(otherElement.getOperationNumbers());
		setAllowstart(otherElement.isAllowstart());
	}

}
