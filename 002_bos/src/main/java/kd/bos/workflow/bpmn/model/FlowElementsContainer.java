/*
 * Declares id lookup, listing, adding and removing for flow elements and artifacts, with extra
 * map-only add and remove calls for flow elements.
 */
package kd.bos.workflow.bpmn.model;

import java.util.Collection;

public interface FlowElementsContainer {
	
	FlowElement getFlowElement(String id);

	Collection<FlowElement> getFlowElements();
	
	void addFlowElement(FlowElement flowElement);
	
	void addFlowElementToMap(FlowElement flowElement);
	
	void removeFlowElement(String id);
	
	void removeFlowElementFromMap(String id);

	Artifact getArtifact(String id);
	
	Collection<Artifact> getArtifacts();
	
	void addArtifact(Artifact artifact);
	
	void removeArtifact(String id);

}
