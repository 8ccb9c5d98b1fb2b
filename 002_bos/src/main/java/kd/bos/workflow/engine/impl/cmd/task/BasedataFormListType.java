/*
 * Lists three dynamic list types for base data forms, each paired with a fixed integer returned by
 * getNumber.
 */
package kd.bos.workflow.engine.impl.cmd.task;

/**
 * 基础资料主动态列表类型
 */
public enum BasedataFormListType {
	BOS_USERTREELISTF7(1),
	BOS_LISTF7(2),
	F7LIST(3);

	private Integer number;

	BasedataFormListType(Integer number) {
		this.number = number;
	}

	public Integer getNumber() {
		return number;
	}
}
