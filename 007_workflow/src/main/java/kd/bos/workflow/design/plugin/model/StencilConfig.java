package kd.bos.workflow.design.plugin.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The configuration of one stencil (node type) of the designer: its id, name, image, the type it
 * is built on, its configure form, and its properties by key.
 */
public class StencilConfig {
	private String id;
	private String stencilName;
	private String image;
	private String baseType;
	private String formId;
	private boolean container;
	/**
	 * A stencil shows in the side bar unless its configuration sets visible to false.
	 */
	private boolean visible = true;
	/**
	 * Keys keep their configured order. The getter hands out this live map, and callers fill it in
	 * place.
	 */
	private final Map<String, StencilProperty> propertiesMap = new LinkedHashMap<>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getStencilName() {
		return stencilName;
	}

	public void setStencilName(String stencilName) {
		this.stencilName = stencilName;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	/** The built-in type the stencil is built on (its own id when it is built-in). */
	public String getBaseType() {
		// A built-in stencil has no baseType set, so it reports its own id. Extended types get
		// their inherited type set explicitly.
		return baseType == null ? id : baseType;
	}

	public void setBaseType(String baseType) {
		this.baseType = baseType;
	}

	/** The configure panel form of the stencil. */
	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public boolean isContainer() {
		return container;
	}

	public void setContainer(boolean container) {
		this.container = container;
	}

	/** Whether the stencil shows in the designer's side bar. */
	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public Map<String, StencilProperty> getPropertiesMap() {
		return propertiesMap;
	}
}
