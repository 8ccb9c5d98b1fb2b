package kd.bos.workflow.task.mobile.api.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of the current user's own applications for the mobile list.
 */
public class WfMyListObject {
	/**
	 * Starts empty; addIlist appends to whatever list is set, so it throws after setIlist(null).
	 */
	private List<MyListItemObject> ilist = new ArrayList<>();

	public List<MyListItemObject> getIlist() {
		return ilist;
	}

	public void setIlist(List<MyListItemObject> ilist) {
		this.ilist = ilist;
	}

	public void addIlist(MyListItemObject item) {
		ilist.add(item);
	}
}
