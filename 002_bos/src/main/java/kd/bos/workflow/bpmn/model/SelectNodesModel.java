/*
 * Holds one selectable item as a copyable model element: an item id, a display name and
 * documentation text. clone builds an empty instance, and setValues copies the base fields and
 * then these three strings.
 */
package kd.bos.workflow.bpmn.model;

/**
 * 可选节点（驳回选项等）
 */
public class SelectNodesModel extends BaseElement {

	private static final long serialVersionUID = 1L;

	protected String itemId;

	protected String name;

	protected String documentation;

	public String getItemId() {
		return itemId;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDocumentation() {
		return documentation;
	}

	public void setDocumentation(String documentation) {
		this.documentation = documentation;
	}

	@Override
	public SelectNodesModel clone() {
		SelectNodesModel clone = new SelectNodesModel();
		clone.setValues(this);
		return clone;
	}

	/**
	 * The three fields are strings and are immutable, so sharing them with the source does not
	 * link the two objects.
	 */
	public void setValues(SelectNodesModel otherElement) {
		super.setValues(otherElement);
		setItemId(otherElement.getItemId());
		setName(otherElement.getName());
		setDocumentation(otherElement.getDocumentation());
	}

}
