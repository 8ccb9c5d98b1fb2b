/*
 * Plain holder for the position and size of a shape, or one point of a line, kept as four doubles
 * plus an optional terminal point type. clone builds a new object and sets the same five values
 * without calling Object.clone, so no CloneNotSupportedException can arise and a subclass instance
 * comes back as a plain GraphicInfo.
 */
package kd.bos.workflow.bpmn.model;

import java.io.Serializable;

/**
 * Position and size of a shape, or one point of a flow's line (then terminalPointType may say
 * "sourcePoint" or "targetPoint").
 */
public class GraphicInfo implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	protected double x;

	protected double y;

	protected double width;

	protected double height;

	protected String terminalPointType;

	public double getX() {
		return x;
	}

	public void setX(double x) {
		this.x = x;
	}

	public double getY() {
		return y;
	}

	public void setY(double y) {
		this.y = y;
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

	public String getTerminalPointType() {
		return terminalPointType;
	}

	public void setTerminalPointType(String terminalPointType) {
		this.terminalPointType = terminalPointType;
	}

	@Override
	public GraphicInfo clone() {
		GraphicInfo clone = new GraphicInfo();
		clone.setX(x);
		clone.setY(y);
		clone.setWidth(width);
		clone.setHeight(height);
		clone.setTerminalPointType(terminalPointType);
		return clone;
	}

}
