package kd.bos.workflow.bpmn.model.dynamicpartial;

import java.io.Serializable;

import kd.bos.workflow.bpmn.model.BaseElement;

/**
 * One dynamic partial found in a process, with the element that holds it and the property name
 * it sits under.
 */
public class DynamicModelPartial implements Serializable {

	private static final long serialVersionUID = 1L;

	private BaseElement flowElement;

	private String partialPropertyName;

	private IDynamicPartial partial;

	/**
	 * Values are kept as given, with no copies and no null checks, so any getter may return null.
	 */
	public DynamicModelPartial(BaseElement flowElement, String partialPropertyName, IDynamicPartial partial) {
		this.flowElement = flowElement;
		this.partialPropertyName = partialPropertyName;
		this.partial = partial;
	}

	public BaseElement getFlowElement() {
		return flowElement;
	}

	public String getPartialPropertyName() {
		return partialPropertyName;
	}

	public IDynamicPartial getPartial() {
		return partial;
	}

}
