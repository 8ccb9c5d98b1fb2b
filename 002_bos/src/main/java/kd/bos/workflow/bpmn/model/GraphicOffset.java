package kd.bos.workflow.bpmn.model;

import java.io.Serializable;

/**
 * Offset of an icon from the point it is drawn at.
 */
public class GraphicOffset implements Serializable {

	private static final long serialVersionUID = 1L;

	private double x;

	private double y;

	/**
	 * Both offsets default to 0.
	 */
	public GraphicOffset() {
	}

	public GraphicOffset(double x, double y) {
		this.x = x;
		this.y = y;
	}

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

}
