/*
 * Holds a list of extension buttons and a match flag. clone copies them through setValues and
 * clones each button, so the copy owns its own list.
 */
package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 扩展按钮设置
 */
public class BtnModel extends BaseElement {

	private static final long serialVersionUID = 1L;

	protected List<ExtendBtn> extendBtns = new ArrayList<>();

	protected boolean extendBtnsWhenMatch;

	public List<ExtendBtn> getExtendBtns() {
		return extendBtns;
	}

	public void setExtendBtns(List<ExtendBtn> extendBtns) {
		this.extendBtns = extendBtns;
	}

	public boolean isExtendBtnsWhenMatch() {
		return extendBtnsWhenMatch;
	}

	public void setExtendBtnsWhenMatch(boolean extendBtnsWhenMatch) {
		this.extendBtnsWhenMatch = extendBtnsWhenMatch;
	}

	@Override
	public BtnModel clone() {
		BtnModel clone = new BtnModel();
		clone.setValues(this);
		return clone;
	}

	public void setValues(BtnModel otherElement) {
		super.setValues(otherElement);
		// A null source list leaves the target's list as it is, which on a fresh clone is the
		// empty initial list.
		if (otherElement.getExtendBtns() != null) {
			List<ExtendBtn> copy = new ArrayList<>();
			for (ExtendBtn item : otherElement.getExtendBtns()) {
				copy.add(item.clone());
			}
			setExtendBtns(copy);
		}
		setExtendBtnsWhenMatch(otherElement.isExtendBtnsWhenMatch());
	}

}
