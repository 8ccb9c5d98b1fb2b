/*
 * Base for event nodes: adds a list of event definitions to FlowNode and deep copies that list in
 * setValues.
 */
package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Start, end, throw and boundary events; what they wait for or throw is in their event
 * definitions.
 */
public abstract class Event extends FlowNode {

	private static final long serialVersionUID = 1L;

	protected List<EventDefinition> eventDefinitions = new ArrayList<>();

	public List<EventDefinition> getEventDefinitions() {
		return eventDefinitions;
	}

	public void setEventDefinitions(List<EventDefinition> eventDefinitions) {
		this.eventDefinitions = eventDefinitions;
	}

	public void addEventDefinition(EventDefinition eventDefinition) {
		eventDefinitions.add(eventDefinition);
	}

	public void setValues(Event otherEvent) {
		super.setValues(otherEvent);
		// The list is replaced, not cleared, so a list the target shared with other code is left
		// unchanged; a null source list gives an empty list.
		eventDefinitions = new ArrayList<>();
		if (otherEvent.getEventDefinitions() != null) {
			for (EventDefinition definition : otherEvent.getEventDefinitions()) {
				eventDefinitions.add(definition.clone());
			}
		}
	}

}
