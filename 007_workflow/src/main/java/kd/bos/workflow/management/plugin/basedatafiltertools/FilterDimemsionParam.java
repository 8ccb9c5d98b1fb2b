package kd.bos.workflow.management.plugin.basedatafiltertools;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * What the base data filter page opens with: the base data to pick from (the filter dimension),
 * the bill it is for, the process model, the caption, and the earlier selection if any.
 */
public class FilterDimemsionParam implements Serializable {
	/**
	 * Serializable so the parameter can be kept between requests.
	 */
	private static final long serialVersionUID = 1L;
	private String filterDimension;
	private String controlName;
	private String modelJson;
	private String entityNumber;
	private String selectType;
	private String selectField;
	private String selectInfo;

	public String getFilterDimension() {
		return filterDimension;
	}

	/** The base data entity the selection is made from (e.g. bos_user). */
	public void setFilterDimension(String filterDimension) {
		this.filterDimension = filterDimension;
	}

	public String getControlName() {
		return controlName;
	}

	/** The name of what is being chosen, shown as the page caption. */
	public void setControlName(String controlName) {
		this.controlName = controlName;
	}

	public String getModelJson() {
		return modelJson;
	}

	public void setModelJson(String modelJson) {
		this.modelJson = modelJson;
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	/** The earlier selection: how it was made, what was shown, and its parse information. */
	public void setSelectInfo(String selectType, String selectField, String selectInfo) {
		// The three are set together so the earlier selection is whole or absent.
		this.selectType = selectType;
		this.selectField = selectField;
		this.selectInfo = selectInfo;
	}

	public String getSelectType() {
		return selectType;
	}

	public String getSelectField() {
		return selectField;
	}

	public String getSelectInfo() {
		return selectInfo;
	}

	/** The parameters as the filter page reads them. */
	public Map<String, Object> toMap() {
		// A new map on each call; changing it does not change this object.
		Map<String, Object> m = new HashMap<>();
		m.put("filterDimension", filterDimension);
		m.put("controlName", controlName);
		m.put("modelJson", modelJson);
		m.put("entityNumber", entityNumber);
		// Keyed by selectInfo alone, so selectType and selectField may go in as null. The page
		// reads selectField as "showName" and selectInfo as "parseInfo".
		if (selectInfo != null) {
			m.put("selectType", selectType);
			m.put("showName", selectField);
			m.put("parseInfo", selectInfo);
		}
		return m;
	}
}
