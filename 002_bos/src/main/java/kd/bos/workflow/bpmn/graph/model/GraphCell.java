/*
 * A mutable bean for one node of the shape tree. The root cell's childShapes hold further cells,
 * while links between cells are kept as GraphItem ids rather than cell objects, so a link never
 * holds another cell. Getters hand out the live fields and setters store the given reference.
 * Callers therefore share state with the cell: editing a returned list or map changes the cell
 * itself.
 */
package kd.bos.workflow.bpmn.graph.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One shape of the designer JSON (the root is the process): its id, type, properties, the shapes
 * it holds, its outgoing references, a flow's target, and its drawing (bounds, dockers, style).
 */
public class GraphCell implements Serializable {

	private static final long serialVersionUID = 1L;

	private String resourceId;

	private GraphStencil stencil;

	/**
	 * Insertion-ordered, so properties come back in the order they were put. It starts empty
	 * rather than null, though setProperties may replace it with null.
	 */
	private Map<String, Object> properties = new LinkedHashMap<>();

	/**
	 * Starts as an empty list, not null, unless setChildShapes replaces it; the same holds for
	 * outgoing below.
	 */
	private List<GraphCell> childShapes = new ArrayList<>();

	private List<GraphItem> outgoing = new ArrayList<>();

	private GraphItem target;

	/**
	 * Bounds, dockers, style and target have no default and stay null until set, so code reading
	 * them must check for null.
	 */
	private Map<String, Object> bounds;

	private List<Map<String, Object>> dockers;

	private String style;

	public String getResourceId() {
		return resourceId;
	}

	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}

	public GraphStencil getStencil() {
		return stencil;
	}

	public void setStencil(GraphStencil stencil) {
		this.stencil = stencil;
	}

	public Map<String, Object> getProperties() {
		return properties;
	}

	public void setProperties(Map<String, Object> properties) {
		this.properties = properties;
	}

	public List<GraphCell> getChildShapes() {
		return childShapes;
	}

	public void setChildShapes(List<GraphCell> childShapes) {
		this.childShapes = childShapes;
	}

	public List<GraphItem> getOutgoing() {
		return outgoing;
	}

	public void setOutgoing(List<GraphItem> outgoing) {
		this.outgoing = outgoing;
	}

	public GraphItem getTarget() {
		return target;
	}

	public void setTarget(GraphItem target) {
		this.target = target;
	}

	public Map<String, Object> getBounds() {
		return bounds;
	}

	public void setBounds(Map<String, Object> bounds) {
		this.bounds = bounds;
	}

	public List<Map<String, Object>> getDockers() {
		return dockers;
	}

	public void setDockers(List<Map<String, Object>> dockers) {
		this.dockers = dockers;
	}

	public String getStyle() {
		return style;
	}

	public void setStyle(String style) {
		this.style = style;
	}

}
