/*
 * Reads the audit-point history of one activity in one process instance and returns it as
 * AuditPointHistoryRecord objects sorted by audit-point sequence, with texts in the request's
 * language. One SQL query joins the audit-point history table with its multi-language table and
 * the historic task table. The rows come back grouped by task. For ordinary activities, only the
 * rows of the first task read are kept. For YunzhijiaTask activities, the first task's rows become
 * records, and manual-check rows from later tasks are merged into them or into one extra record
 * per sequence. The two maps that hold these records are keyed by sequence.
 */
package kd.bos.workflow.engine.impl.cmd.history;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.model.AuditPointHistoryRecord;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.task.auditpoint.AuditPointCheckResult;
import kd.bos.workflow.engine.task.auditpoint.AuditPointType;

public class GetAuditPointHistoryRecordsCmd implements Command<List<AuditPointHistoryRecord>>, Serializable {

    private static final long serialVersionUID = -1824383580813872047L;
    /**
     * Task id column, read from every row to tell when the rows move on to a different task.
     */
    private static final String TASKID = "ftaskid";
    protected Long procInstId;
    protected String activityId;
    // 是否为云之家任务
    private boolean isYzjAudit = Boolean.FALSE;

    private static final String FDISPLAYNAME = "fdisplayname";

    private static final String FFAILEDREASON = "ffailedreason";

    private static final String FASSIGNEENAME = "fassigneename";

    /**
     * Joins a failure reason and an assignee name, e.g. "amount too high" and "Alice" give "amount
     * too high --- Alice".
     */
    private static final String FAILREASON = "%s --- %s";

    /**
     * Joins an earlier failure reason and a newly formatted one, separated by two "\n\r" pairs.
     */
    private static final String FAILREALREASON = "%s\n\r\n\r%s";

    public GetAuditPointHistoryRecordsCmd(Long procInstId, String activityId) {
        this.activityId = activityId;
        this.procInstId = procInstId;
    }

    public List<AuditPointHistoryRecord> execute(CommandContext commandContext) {

        // Bound to poil.flocaleid, so an audit point with no multi-language row for this language
        // is left out of the result.
        String lang = RequestContext.get().getLang().toString();

        // 直接在sql层处理，一次性拿出，通过框架层去循环封装，最后组装
        String masterTableAlias = "poi";
        String multiLangTableAlias = "poil";
        String entityNumber = "wf_auditpointinstance";
        // Each fragment goes into the select list, and its value is later read under the matching
        // f-prefixed column name.
        String displayNameSQL =
            WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, FDISPLAYNAME,
                FDISPLAYNAME, "displayname");
        String failedReasonSQL =
            WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, FFAILEDREASON,
                FFAILEDREASON, "failedreason");
        String assigneeNameSQL =
            WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, FASSIGNEENAME,
                FASSIGNEENAME, "assigneename");
        StringBuilder sql = new StringBuilder();
        sql.append(
            "select poi.fauditpointseq,poi.ftaskid,poi.ftype,poi.fcheckresult,poi.fassigneeid,");
        sql.append(displayNameSQL).append(',').append(failedReasonSQL).append(',').append(assigneeNameSQL);
        sql.append(" from t_wf_hiauditpointinst poi ");
        sql.append("left join t_wf_hiauditpointinst_l poil on poi.fid = poil.fid ");
        sql.append("left join t_wf_hitaskinst hit on poi.ftaskid = hit.fid ");
        // The four placeholders are bound in the order of params below. Tasks whose handle state
        // is "willApproval" are excluded, and only audit points flagged for display are kept.
        sql.append(
            "where poi.fprocessinstanceid = ? and poi.factid = ? and hit.fhandlestate!= ? and poil.flocaleid = ? and poi.fisdisplay = '1' ");

        List<HistoricActivityInstanceEntity> actInstEntities =
            commandContext.getHistoricActivityInstanceEntityManager().findByActivityId(this.procInstId, this.activityId);
        // When the activity has more than one historic instance, the newest creation date and then
        // the highest task id come first, so the first task read is the latest one. Within a task,
        // audit points stay in sequence order.
        if (actInstEntities != null && actInstEntities.size() > 1) {
            sql.append("order by poi.fcreatedate desc,poi.ftaskid desc,poi.fauditpointseq asc");
        }
        else {
            sql.append("order by poi.fauditpointseq asc");
        }

        // The order must match the placeholders: process instance, activity, the excluded handle
        // state, then the language.
        Object[] params = new Object[]{this.procInstId, this.activityId, "willApproval", lang};
        List<AuditPointHistoryRecord> records = new ArrayList<AuditPointHistoryRecord>();
        // With no historic activity instance the query is never run and an empty list is returned.
        if (actInstEntities != null && !actInstEntities.isEmpty()) {
            // Only the first activity instance's type decides between keeping the first task's
            // rows and merging rows across tasks.
            if ("YunzhijiaTask".equalsIgnoreCase(actInstEntities.get(0).getActivityType())) {
                this.isYzjAudit = Boolean.TRUE;
            }
            try(DataSet ds = DB.queryDataSet("AuditPointHistoryRecords.activity_approval_records", DBRoute.workflow,
                sql.toString(), params)) {
                Iterator<Row> rows = ds.iterator();
                AuditPointHistoryRecord record = null;
                Long taskId = null;
                // Sequence to record created from the first task's rows, used to merge later
                // tasks' manual-check rows into it.
                Map<Integer, AuditPointHistoryRecord> nextManualChecks = new HashMap(4);
                // Sequence to the extra record created the first time a later task's manual check
                // has a different result.
                Map<Integer, AuditPointHistoryRecord> nextNewManualChecks = new HashMap(4);
                while (rows.hasNext()) {
                    Row row = rows.next();
                    if (row == null) {
                        continue;
                    }
                    int auditPointSeq = row.getInteger("fauditpointseq");
                    String type = row.getString("ftype");
                    String displayName = row.getString(FDISPLAYNAME);
                    String checkResult = row.getString("fcheckresult");
                    String failedReason = row.getString(FFAILEDREASON);
                    String assigneeName = row.getString(FASSIGNEENAME);
                    Long assigneeId = row.getLong("fassigneeid");
                    // The reference task is taken from the first row that has a task id and then
                    // stays fixed for the rest of the loop.
                    if (WfUtils.isEmpty(taskId)) {
                        taskId = row.getLong(TASKID);
                    }

                    if (!this.isYzjAudit) {
                        // 只取第一个任务的审批策略
                        if(null != taskId && !taskId.equals(row.getLong(TASKID))) {
                            break;
                        }
                        record = new AuditPointHistoryRecord();
                        record.setType(type);
                        record.setAuditPointSeq(auditPointSeq);
                        record.setDisplayName(displayName);
                        record.setCheckResult(checkResult);
                        record.setFailedReason(failedReason);
                        record.setAssigneeId(assigneeId);
                        records.add(record);
                    }
                    // 云之家任务的审批策略可能跨多个任务，需要合并处理
                    else if (this.isYzjAudit) {
                        // Rows of the reference task each become a record. For a manual check that
                        // did not fail, the assignee name is appended to the display name (e.g.
                        // "Check Alice"). For a failed check that has a reason, the assignee name
                        // is appended to the reason (e.g. "too high --- Alice").
                        if (null != taskId && taskId.equals(row.getLong(TASKID))) {
                            record = new AuditPointHistoryRecord();
                            record.setType(type);
                            record.setAuditPointSeq(auditPointSeq);
                            record.setDisplayName(displayName);
                            record.setCheckResult(checkResult);
                            record.setFailedReason(failedReason);
                            record.setAssigneeId(assigneeId);
                            if (AuditPointType.MANUALCHECKS.getNumber().equals(type)) {
                                if (!AuditPointCheckResult.FAILED.getNumber().equals(checkResult)) {
                                    record.setDisplayName(String.format("%s %s", displayName, assigneeName));
                                }
                                else if (WfUtils.isNotEmpty(failedReason)) {
                                    record.setFailedReason(String.format(FAILREASON, failedReason, assigneeName));
                                }
                            }
                            // Registered by sequence so that rows from later tasks with the same
                            // sequence can be merged into this record.
                            nextManualChecks.put(record.getAuditPointSeq(), record);
                            records.add(record);
                        }
                        // 不在同一个任务单，将结果合并到已有记录
                        else {
                            // Rows from other tasks are used only for manual checks. All other
                            // types are dropped, as are manual checks whose sequence has no record
                            // from the reference task.
                            if (AuditPointType.MANUALCHECKS.getNumber().equals(type)) {
                                record = nextManualChecks.get(auditPointSeq);
                                if (null != record) {
                                    String preFailedReason = record.getFailedReason();
                                    String preDisplayName = record.getDisplayName();
                                    // Same result as the reference record. A failure appends
                                    // "reason --- name" to the existing reason after blank lines.
                                    // This is skipped when either reason is empty or the name is
                                    // already there. A pass appends ",name" to the display name,
                                    // e.g. "Check Alice" plus Bob gives "Check Alice,Bob".
                                    if (record.getCheckResult().equals(checkResult)) {
                                        // 只考虑预审核不通过的拼意见
                                        if (AuditPointCheckResult.FAILED.getNumber().equals(checkResult)) {
                                            if (WfUtils.isEmpty(failedReason) || WfUtils.isEmpty(preFailedReason)
                                                || preFailedReason.contains(assigneeName)) {
                                                continue;
                                            }
                                            String nextFailedReason = String.format(FAILREASON, failedReason, assigneeName);
                                            record.setFailedReason(String.format(FAILREALREASON, preFailedReason, nextFailedReason));
                                        }
                                        else {
                                            if (!WfUtils.isEmpty(preDisplayName) && !preDisplayName.contains(assigneeName)) {
                                                record.setDisplayName(String.format("%s,%s", preDisplayName, assigneeName));
                                            }
                                        }
                                    }
                                    // 审核结果不一样，表示不能在这个策略里面做结果展示，需要拼新的审核策略展示
                                    // 处理最开始用加签人，和驳回打回人审核不通过情况
                                    else {
                                        // 第一个不一样，都认为是打回或加签人
                                        if(!nextNewManualChecks.containsKey(auditPointSeq)) {
                                            if((null == preFailedReason || !preFailedReason.contains(assigneeName)) && !preDisplayName.contains(assigneeName)) {
                                                // The extra record carries no type and no assignee
                                                // id. Only the sequence, display name, result and
                                                // reason are set.
                                                AuditPointHistoryRecord newRecord = new AuditPointHistoryRecord();
                                                newRecord.setAuditPointSeq(auditPointSeq);
                                                newRecord.setDisplayName(displayName);
                                                newRecord.setCheckResult(checkResult);
                                                newRecord.setFailedReason(failedReason);
                                                if (AuditPointCheckResult.FAILED.getNumber().equals(checkResult)) {
                                                    newRecord.setFailedReason(String.format(FAILREASON, failedReason, assigneeName));
                                                }
                                                else {
                                                    newRecord.setDisplayName(String.format("%s %s", displayName, assigneeName));
                                                }
                                                nextNewManualChecks.put(newRecord.getAuditPointSeq(), newRecord);
                                                records.add(newRecord);
                                            }
                                            continue;
                                        }
                                        else{
                                            if(null != taskId &&  !taskId.equals(row.getLong(TASKID))) {
                                                // 这里新的判断，走的是审核不通过的分支.通过的视为人员处理记录
                                                record = nextNewManualChecks.get(auditPointSeq);
                                                if (null != record) {
                                                    String newPreFailedReason = record.getFailedReason();
                                                    String newDisplayName = record.getDisplayName();
                                                    if (AuditPointCheckResult.FAILED.getNumber().equals(checkResult)) {
                                                        boolean isContainAssignee = Boolean.FALSE;
                                                        // Looks for any record of the same type with the
                                                        // same assignee id. Records created by this loop for
                                                        // later tasks have no type, so they never match
                                                        // here.
                                                        for (AuditPointHistoryRecord nextRecord : records) {
                                                            if (type.equals(nextRecord.getType()) && assigneeId.equals(nextRecord.getAssigneeId())) {
                                                                isContainAssignee = Boolean.TRUE;
                                                            }
                                                        }
                                                        // The reason is appended only when both reasons are
                                                        // present, the name is not yet in the stored reason,
                                                        // and no matching record exists.
                                                        if (WfUtils.isEmpty(failedReason) || WfUtils.isEmpty(newPreFailedReason)
                                                            || newPreFailedReason.contains(assigneeName) || isContainAssignee) {
                                                            continue;
                                                        }
                                                        String nextFailedReason = String.format(FAILREASON, failedReason, assigneeName);
                                                        record.setFailedReason(String.format(FAILREALREASON, newPreFailedReason, nextFailedReason));
                                                    }
                                                    else {
                                                        // A non-failing result only adds the assignee name
                                                        // to the extra record's display name,
                                                        // comma-separated, if it is not there yet.
                                                        if(!WfUtils.isEmpty(newDisplayName) && !newDisplayName.contains(assigneeName)) {
                                                            record.setDisplayName(String.format("%s,%s", newDisplayName, assigneeName));
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Collections.sort is stable, so records with equal sequence keep insertion order: the
            // reference task's record comes before the extra record built from later tasks.
            Collections.sort(records, new Comparator<AuditPointHistoryRecord>() {
                public int compare(AuditPointHistoryRecord record1, AuditPointHistoryRecord record2) {
                    return record1.getAuditPointSeq().compareTo(record2.getAuditPointSeq());
                }
            });
            return records;
        }
        return new ArrayList<AuditPointHistoryRecord>();
    }
}
