/*
 * Base of every element placed in a process, holding the settings shared by nodes and flows: name,
 * type, documentation, execution listeners, a business key, the add-sign and dynamic flags, and a
 * style string. parentContainer, icon and datas are marked for Jackson to skip, so serializing an
 * element leaves them out. setValues copies the stored settings from another element, and clone is
 * left to each subclass.
 */
package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonIgnore;

import kd.bos.workflow.bpmn.graph.model.GraphIcon;

/**
 * Element that sits in a process: nodes and sequence flows.
 */
public abstract class FlowElement extends BaseElement {

	private static final long serialVersionUID = 1L;

	protected String name;

	protected String type;

	protected String documentation;

	/**
	 * Starts as an empty list on a new element; setExecutionListeners may still store null, and
	 * setValues reads a null source list as empty.
	 */
	protected List<ActivitiListener> executionListeners = new ArrayList<>();

	/**
	 * Back link to the container holding the element, set by Process.addFlowElement; setValues
	 * does not copy it, so a clone gets its parent only when it is added to a container.
	 */
	@JsonIgnore
	protected FlowElementsContainer parentContainer;

	protected String bizIdentifyKey;

	protected boolean addSign;

	/**
	 * Marks an element added to a running instance (free flow) rather than designed.
	 */
	protected boolean dynamic;

	/**
	 * Drawing style of the shape or line, in the designer's "key=value;" form.
	 */
	protected String style;

	@JsonIgnore
	protected GraphIcon icon;

	/**
	 * Display data of the shape in a rendered graph (title, subtitle, bill card values).
	 */
	@JsonIgnore
	protected Map<String, Object> datas = new LinkedHashMap<>();

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDocumentation() {
		return documentation;
	}

	public void setDocumentation(String documentation) {
		this.documentation = documentation;
	}

	public List<ActivitiListener> getExecutionListeners() {
		return executionListeners;
	}

	public void setExecutionListeners(List<ActivitiListener> executionListeners) {
		this.executionListeners = executionListeners;
	}

	public FlowElementsContainer getParentContainer() {
		return parentContainer;
	}

	public void setParentContainer(FlowElementsContainer parentContainer) {
		this.parentContainer = parentContainer;
	}

	public String getBizIdentifyKey() {
		return bizIdentifyKey;
	}

	public void setBizIdentifyKey(String bizIdentifyKey) {
		this.bizIdentifyKey = bizIdentifyKey;
	}

	public boolean isAddSign() {
		return addSign;
	}

	public void setAddSign(boolean addSign) {
		this.addSign = addSign;
	}

	public boolean isDynamic() {
		return dynamic;
	}

	public void setDynamic(boolean dynamic) {
		this.dynamic = dynamic;
	}

	public String getStyle() {
		return style;
	}

	public void setStyle(String style) {
		this.style = style;
	}

	public GraphIcon getIcon() {
		return icon;
	}

	public void setIcon(GraphIcon icon) {
		this.icon = icon;
	}

	public Map<String, Object> getDatas() {
		return datas;
	}

	/**
	 * Only nodes with decisions (user tasks) have options; every other element has none.
	 */
	public List<DecisionOption> getDecisionOptions() {
		return Collections.emptyList();
	}

	/**
	 * parentContainer, icon and datas are not touched here, so a freshly made clone keeps a null
	 * icon and its own empty datas map.
	 */
	public void setValues(FlowElement otherElement) {
		super.setValues(otherElement);
		setName(otherElement.getName());
		setType(otherElement.getType());
		setDocumentation(otherElement.getDocumentation());
		setBizIdentifyKey(otherElement.getBizIdentifyKey());
		setAddSign(otherElement.isAddSign());
		setDynamic(otherElement.isDynamic());
		setStyle(otherElement.getStyle());
		// The list is replaced rather than shared and each listener goes in through its own
		// clone(), so adding or removing listeners on one element does not change the other's
		// list.
		executionListeners = new ArrayList<>();
		if (otherElement.getExecutionListeners() != null) {
			for (ActivitiListener listener : otherElement.getExecutionListeners()) {
				executionListeners.add(listener.clone());
			}
		}
	}

	@Override
	public abstract FlowElement clone();

}
