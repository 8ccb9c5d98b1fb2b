package kd.bos.workflow.bpmn.model.basedata;

import java.io.Serializable;

import kd.bos.workflow.bpmn.model.BaseElement;

/**
 * One setting that refers to base data, with the element it belongs to and the property path it
 * sits under.
 */
public class BaseDataRecord implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Fixed at construction, since there are no setters. IBaseData doesn't extend Serializable, so
	 * serializing a record needs a base data object whose class is serializable.
	 */
	private BaseElement flowElement;

	private String key;

	private IBaseData baseData;

	public BaseDataRecord(BaseElement flowElement, String key, IBaseData baseData) {
		this.flowElement = flowElement;
		this.key = key;
		this.baseData = baseData;
	}

	public BaseElement getFlowElement() {
		return flowElement;
	}

	public String getKey() {
		return key;
	}

	public IBaseData getBaseData() {
		return baseData;
	}

}
