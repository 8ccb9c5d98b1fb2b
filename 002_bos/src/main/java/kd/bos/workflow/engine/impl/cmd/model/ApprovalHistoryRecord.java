package kd.bos.workflow.engine.impl.cmd.model;

import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem;

/**
 * One line of an approval history as shown to users. Besides the record item's data it tells
 * whether a Yunzhijia vote was given back to back (the voters did not see each other's votes).
 */
public class ApprovalHistoryRecord extends ApprovalRecordItem implements IApprovalRecordItem {

    private static final long serialVersionUID = 1L;
    private boolean backToBack;

    public boolean isBackToBack() {
        return backToBack;
    }

    public void setBackToBack(Boolean backToBack) {
        // null counts as false, so the getter never has to deal with null.
        this.backToBack = Boolean.TRUE.equals(backToBack);
    }
}
