package kd.bos.workflow.bpmn.graph.model;

import java.io.Serializable;

/**
 * A reference to another shape by its resourceId (a flow's target, a shape's outgoing flows).
 */
public class GraphItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private String resourceId;

	/**
	 * The no-argument constructor leaves resourceId null until it is set.
	 */
	public GraphItem() {
	}

	public GraphItem(String resourceId) {
		this.resourceId = resourceId;
	}

	public String getResourceId() {
		return resourceId;
	}

	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}

}
