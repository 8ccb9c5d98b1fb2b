package kd.bos.workflow.task.mobile.api.model;

import java.util.List;
import java.util.Map;

/**
 * One filter of a mobile task list; each value is a map with the shown "value" and the "key".
 */
public class FilterObject {
	private String filterId;
	private String filterName;
	/**
	 * Each map is one choice with the keys "value" (the shown text) and "key"; the list stays null
	 * until set.
	 */
	private List<Map<String, String>> filterValue;

	public String getFilterId() {
		return filterId;
	}

	public void setFilterId(String filterId) {
		this.filterId = filterId;
	}

	public String getFilterName() {
		return filterName;
	}

	public void setFilterName(String filterName) {
		this.filterName = filterName;
	}

	public List<Map<String, String>> getFilterValue() {
		return filterValue;
	}

	public void setFilterValue(List<Map<String, String>> filterValue) {
		this.filterValue = filterValue;
	}
}
