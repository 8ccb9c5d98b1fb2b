/*
 * Kinds of bill summary, each carrying a fixed integer code from 1 to 4 returned by getIntValue.
 */
package kd.bos.workflow.engine.impl.util;

public enum BillSummaryType {

    // 手机端摘要
    mobileSummary(1),
    // 流程图审批流程图摘要
    flowchartSummary(2),
    // 审批流浮层摘要
    floatlayerSummary(3),
    // 关联单据卡片摘要
    billRelationCardSummary(4);
    

	private BillSummaryType(int intValue) {
		this.intvalue = intValue;
	}

	private int intvalue;

	public int getIntValue() {
		return intvalue;
	}

}
