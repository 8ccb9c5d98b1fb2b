package kd.bos.workflow.bpmn.graph.model;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.workflow.bpmn.model.GraphicOffset;

/**
 * An icon drawn on a shape or line of the flow chart: its shape name, size, offset and the data
 * the page shows with it (title, plug-in…).
 */
public class GraphIcon implements Serializable {

	private static final long serialVersionUID = 1L;

	private String shape;

	/**
	 * Size is 0 until set, and is written as "0" in the graph XML.
	 */
	private double width;

	private double height;

	private GraphicOffset offset;

	/**
	 * Data keeps insertion order. Adding an existing key replaces its value, and getIconData
	 * returns this live map.
	 */
	private Map<String, String> iconData = new LinkedHashMap<>();

	public String getShape() {
		return shape;
	}

	public void setShape(String shape) {
		this.shape = shape;
	}

	public double getWidth() {
		return width;
	}

	public void setWidth(double width) {
		this.width = width;
	}

	public double getHeight() {
		return height;
	}

	public void setHeight(double height) {
		this.height = height;
	}

	public GraphicOffset getOffset() {
		return offset;
	}

	public void setOffset(GraphicOffset offset) {
		this.offset = offset;
	}

	public Map<String, String> getIconData() {
		return iconData;
	}

	public void addIconData(String key, String value) {
		iconData.put(key, value);
	}

}
