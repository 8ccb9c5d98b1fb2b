package kd.bos.workflow.bpmn.model;

import java.io.Serializable;

/**
 * Root of every model element: an id and a number; the name is kept by the subclasses that have
 * one.
 */
public abstract class BaseElement implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	protected String id;

	protected String number;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	/**
	 * Always null here; subclasses that keep a name override it.
	 */
	public String getName() {
		return null;
	}

	/**
	 * Copies only id and number. Subclass overloads reach this through super.setValues before
	 * adding their own fields.
	 */
	public void setValues(BaseElement otherElement) {
		setId(otherElement.getId());
		setNumber(otherElement.getNumber());
	}

	@Override
	public abstract BaseElement clone();

}
