package de.odysseus.el.pojo;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The entry (rows of a bill entry) that a condition on an entry field walks through, and the row
 * being evaluated now: the expression is evaluated once per row until one row satisfies it.
 */
public class EntryContextPojo {
	private List<DynamicObject> entry;
	/**
	 * Null until a row is chosen; AstDot treats a null row as "no current row" and lists the entry
	 * instead of reading it.
	 */
	private DynamicObject entryItem;

	public List<DynamicObject> getEntry() {
		return entry;
	}

	public void setEntry(List<DynamicObject> entry) {
		this.entry = entry;
	}

	public DynamicObject getEntryItem() {
		return entryItem;
	}

	public void setEntryItem(DynamicObject entryItem) {
		this.entryItem = entryItem;
	}
}
