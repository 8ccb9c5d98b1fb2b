/*
 * An activity that is itself a container of flow elements and artifacts. Elements are kept twice:
 * in an ordered list for iteration and in an id-keyed map for lookup. addFlowElement keeps the two
 * in step and sets the element's parent container. Lookup and type search descend into nested
 * SubProcess elements. Cloning rebuilds both collections from element clones and then relinks
 * their flows.
 */
package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * 子流程：自身含有流程元素的活动。
 */
public class SubProcess extends Activity implements FlowElementsContainer {

	private static final long serialVersionUID = 1L;

	protected String subProcessId;

	@JsonIgnore
	protected List<FlowElement> flowElementList = new ArrayList<>();
	@JsonIgnore
	protected Map<String, FlowElement> flowElementMap = new LinkedHashMap<>();
	@JsonIgnore
	protected List<Artifact> artifactList = new ArrayList<>();

	public String getSubProcessId() {
		return subProcessId;
	}

	public void setSubProcessId(String subProcessId) {
		this.subProcessId = subProcessId;
	}

	@Override
	public FlowElement getFlowElement(String id) {
		// Checks this container's map first, then asks each nested SubProcess in list order and
		// returns the first hit. It returns null if no level holds the id.
		FlowElement element = flowElementMap.get(id);
		if (element == null) {
			for (FlowElement candidate : flowElementList) {
				if (candidate instanceof SubProcess) {
					element = ((SubProcess) candidate).getFlowElement(id);
					if (element != null) {
						break;
					}
				}
			}
		}
		return element;
	}

	@Override
	@JsonIgnore
	public Collection<FlowElement> getFlowElements() {
		return flowElementList;
	}

	@Override
	public void addFlowElement(FlowElement flowElement) {
		flowElementList.add(flowElement);
		flowElement.setParentContainer(this);
		addFlowElementToMap(flowElement);
	}

	@Override
	public void addFlowElementToMap(FlowElement flowElement) {
		// An element with a null id goes only into the list, so getFlowElement and
		// removeFlowElement cannot find it.
		if (flowElement != null && flowElement.getId() != null) {
			flowElementMap.put(flowElement.getId(), flowElement);
		}
	}

	@Override
	public void removeFlowElement(String id) {
		// Removal goes through the map, so an element that was never mapped, or was dropped by
		// removeFlowElementFromMap, stays in the list.
		FlowElement element = flowElementMap.remove(id);
		if (element != null) {
			flowElementList.remove(element);
		}
	}

	@Override
	public void removeFlowElementFromMap(String id) {
		// Drops only the id lookup. The element still appears in getFlowElements and
		// findFlowElementsOfType.
		flowElementMap.remove(id);
	}

	@Override
	public Artifact getArtifact(String id) {
		// Linear scan. A null id matches nothing and gives null.
		for (Artifact artifact : artifactList) {
			if (id != null && id.equals(artifact.getId())) {
				return artifact;
			}
		}
		return null;
	}

	@Override
	@JsonIgnore
	public Collection<Artifact> getArtifacts() {
		return artifactList;
	}

	@Override
	public void addArtifact(Artifact artifact) {
		artifactList.add(artifact);
	}

	@Override
	public void removeArtifact(String id) {
		Artifact artifact = getArtifact(id);
		if (artifact != null) {
			artifactList.remove(artifact);
		}
	}

	@SuppressWarnings("unchecked")
	public <T extends FlowElement> List<T> findFlowElementsOfType(Class<T> type) {
		List<T> found = new ArrayList<>();
		for (FlowElement element : flowElementList) {
			// Pre-order: a match is added before the contents of that same element. A SubProcess
			// that matches the type is listed itself and is also searched.
			if (type.isInstance(element)) {
				found.add((T) element);
			}
			if (element instanceof SubProcess) {
				found.addAll(((SubProcess) element).findFlowElementsOfType(type));
			}
		}
		return found;
	}

	@Override
	public SubProcess clone() {
		SubProcess clone = new SubProcess();
		clone.setValues(this);
		return clone;
	}

	public void setValues(SubProcess otherElement) {
		super.setValues(otherElement);
		setSubProcessId(otherElement.getSubProcessId());
		// New collections keep the copy from sharing the original's list or map. Each element is
		// then cloned and added, which makes this copy its parent.
		flowElementList = new ArrayList<>();
		flowElementMap = new LinkedHashMap<>();
		for (FlowElement element : otherElement.getFlowElements()) {
			addFlowElement(element.clone());
		}
		// The cloned SequenceFlows have null element links because SequenceFlow.setValues does not
		// copy them. linkFlows is then given the copied list and this container.
		ModelPartCollector.linkFlows(flowElementList, this);
		// Artifacts are not cloned: the new list holds the same Artifact objects as the original.
		artifactList = new ArrayList<>(otherElement.getArtifacts());
	}

}
