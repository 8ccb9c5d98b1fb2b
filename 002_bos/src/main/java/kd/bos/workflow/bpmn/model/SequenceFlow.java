/*
 * Models a connection between flow elements, kept two ways: as id strings (sourceRef, targetRef)
 * and as direct element links. It also carries optional condition, original and skip expressions,
 * a conditional rule and a bill relationship model. clone builds a blank instance and setValues
 * copies the values, but it never copies the two element links, so a clone starts with null links.
 * SubProcess.setValues calls ModelPartCollector.linkFlows after it clones its elements.
 * ProcessStructure walks a process through getSourceFlowElement and getTargetFlowElement.
 */
package kd.bos.workflow.bpmn.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import kd.bos.workflow.engine.impl.persistence.entity.management.BaseConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;

/**
 * 连线：从 sourceRef 到 targetRef，可带条件
 */
public class SequenceFlow extends FlowElement {

	private static final long serialVersionUID = 1L;

	protected String sourceRef;

	protected String targetRef;

	protected String conditionExpression;

	protected String orignalExpression;

	protected String skipExpression;

	protected ConditionalRuleEntity conditionalRule;

	protected BillRelationshipModel billRelationshipModel;

	public String getSourceRef() {
		return sourceRef;
	}

	public void setSourceRef(String sourceRef) {
		this.sourceRef = sourceRef;
	}

	public String getTargetRef() {
		return targetRef;
	}

	public void setTargetRef(String targetRef) {
		this.targetRef = targetRef;
	}

	public String getConditionExpression() {
		return conditionExpression;
	}

	public void setConditionExpression(String conditionExpression) {
		this.conditionExpression = conditionExpression;
	}

	public String getOrignalExpression() {
		return orignalExpression;
	}

	public void setOrignalExpression(String orignalExpression) {
		this.orignalExpression = orignalExpression;
	}

	public String getSkipExpression() {
		return skipExpression;
	}

	public void setSkipExpression(String skipExpression) {
		this.skipExpression = skipExpression;
	}

	public ConditionalRuleEntity getConditionalRule() {
		return conditionalRule;
	}

	public void setConditionalRule(ConditionalRuleEntity conditionalRule) {
		this.conditionalRule = conditionalRule;
	}

	public BillRelationshipModel getBillRelationshipModel() {
		return billRelationshipModel;
	}

	public void setBillRelationshipModel(BillRelationshipModel billRelationshipModel) {
		this.billRelationshipModel = billRelationshipModel;
	}

	/**
	 * This link is left out of JSON and is not copied by setValues. A deserialized or cloned flow
	 * has null here until something sets it.
	 */
	@JsonIgnore
	protected FlowElement sourceFlowElement;

	/**
	 * Same as sourceFlowElement. ProcessStructure skips a null or non-FlowNode target when it
	 * walks outgoing flows.
	 */
	@JsonIgnore
	protected FlowElement targetFlowElement;

	public FlowElement getSourceFlowElement() {
		return sourceFlowElement;
	}

	public void setSourceFlowElement(FlowElement sourceFlowElement) {
		this.sourceFlowElement = sourceFlowElement;
	}

	public FlowElement getTargetFlowElement() {
		return targetFlowElement;
	}

	public void setTargetFlowElement(FlowElement targetFlowElement) {
		this.targetFlowElement = targetFlowElement;
	}

	@Override
	public SequenceFlow clone() {
		SequenceFlow clone = new SequenceFlow();
		clone.setValues(this);
		return clone;
	}

	/**
	 * Base-element fields are copied first, then the id refs and the three expression strings.
	 */
	public void setValues(SequenceFlow otherElement) {
		super.setValues(otherElement);
		setSourceRef(otherElement.getSourceRef());
		setTargetRef(otherElement.getTargetRef());
		setConditionExpression(otherElement.getConditionExpression());
		setOrignalExpression(otherElement.getOrignalExpression());
		setSkipExpression(otherElement.getSkipExpression());
		// A null rule stays null. Otherwise the rule is cast to BaseConditionalRuleEntity to reach
		// its clone, which throws ClassCastException for any other implementation, and the copy
		// holds the clone's result.
		setConditionalRule(otherElement.getConditionalRule() == null ? null : (ConditionalRuleEntity) ((BaseConditionalRuleEntity) otherElement.getConditionalRule()).clone());
		// Same null handling as the rule. The bill relationship model is copied through its own
		// clone.
		setBillRelationshipModel(otherElement.getBillRelationshipModel() == null ? null : otherElement.getBillRelationshipModel().clone());
	}

}
