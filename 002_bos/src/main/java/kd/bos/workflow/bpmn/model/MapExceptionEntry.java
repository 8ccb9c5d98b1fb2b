/*
 * Plain serializable holder pairing an error code with a class name and an andChildren flag. It is
 * not a BaseElement and has no clone or setValues, so any copy must be made field by field.
 */
package kd.bos.workflow.bpmn.model;

import java.io.Serializable;

/**
 * Maps an error code to the class that handles it.
 */
public class MapExceptionEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	private String errorCode;

	private String className;

	private boolean andChildren;

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public boolean isAndChildren() {
		return andChildren;
	}

	public void setAndChildren(boolean andChildren) {
		this.andChildren = andChildren;
	}

}
