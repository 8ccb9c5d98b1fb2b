package kd.bos.workflow.bpmn.graph.model;

import java.io.Serializable;

/**
 * The type of a shape in the designer JSON: {"id": "UserTask"}.
 */
public class GraphStencil implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;

	/**
	 * The no-argument constructor leaves the id null until it is set.
	 */
	public GraphStencil() {
	}

	public GraphStencil(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

}
