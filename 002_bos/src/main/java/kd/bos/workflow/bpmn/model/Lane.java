/*
 * Holds a swim lane: a name and the ids of the flow elements it covers. clone makes a new Lane and
 * copies both through setValues.
 */
package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 泳道
 */
public class Lane extends BaseElement {

	private static final long serialVersionUID = 1L;

	protected String name;

	protected List<String> flowReferences = new ArrayList<>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<String> getFlowReferences() {
		return flowReferences;
	}

	public void setFlowReferences(List<String> flowReferences) {
		this.flowReferences = flowReferences;
	}

	@Override
	public Lane clone() {
		Lane clone = new Lane();
		clone.setValues(this);
		return clone;
	}

	public void setValues(Lane otherElement) {
		super.setValues(otherElement);
		setName(otherElement.getName());
		// A fresh list is made so that adding or removing ids on the clone leaves the source's
		// list alone; a null list stays null.
		setFlowReferences(otherElement.getFlowReferences() == null ? null : new ArrayList<>(otherElement.getFlowReferences()));
	}

}
