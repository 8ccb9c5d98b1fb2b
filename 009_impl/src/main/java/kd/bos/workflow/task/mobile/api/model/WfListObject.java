package kd.bos.workflow.task.mobile.api.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of tasks for the mobile list.
 */
public class WfListObject {
	/**
	 * Starts empty, so a page with no tasks gives an empty list rather than null.
	 */
	private List<ListItemObject> ilist = new ArrayList<>();

	public List<ListItemObject> getIlist() {
		return ilist;
	}

	public void setIlist(List<ListItemObject> ilist) {
		this.ilist = ilist;
	}

	public void addIlist(ListItemObject item) {
		ilist.add(item);
	}
}
