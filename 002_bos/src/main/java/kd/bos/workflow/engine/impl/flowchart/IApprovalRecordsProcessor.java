package kd.bos.workflow.engine.impl.flowchart;

import java.util.List;

import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.impl.cmd.model.ApprovalHistoryRecord;

/**
 * Turns the raw approval records of one node into what the approval history shows: the latest
 * round or all rounds, for the current node or one passed.
 */
public interface IApprovalRecordsProcessor {

    List<ApprovalHistoryRecord> getLatestRecords(List<IApprovalRecordItem> items);

    /**
     * The Current variants serve the node the instance is at now; the others serve a node already
     * passed.
     */
    List<ApprovalHistoryRecord> getCurrentLatestRecords(List<IApprovalRecordItem> items);

    List<ApprovalHistoryRecord> getCurrentHistoryRecords(List<IApprovalRecordItem> items);

    List<ApprovalHistoryRecord> getHistoryRecords(List<IApprovalRecordItem> items);

    /** Whether the record is left out because the items already cover it. */
    boolean filter(List<IApprovalRecordItem> items, ApprovalHistoryRecord current);
}
