/*
 * Formats approval records through configured plugins and collects the attachment ids stored for a
 * task comment. The list formatter groups records by group id, falling back to the task id, and
 * runs the batch plugin chosen by the element type of each group. It then passes every UserTask
 * record through the single-record formatter, where the node formatter wins over the process
 * formatter. setCommentId gives records a comment id before any single-record plugin sees them,
 * and getProcessAttachmentInfo reads attachment ids from t_wf_hiattachment by process instance,
 * task and comment id.
 */
package kd.bos.workflow.engine.impl.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.converter.util.ModelConfigUtil;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.extitf.ExtItfCallerType;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class FlowRecordUtil {

    private static Log log = LogFactory.getLog(FlowRecordUtil.class);

    //审批记录格式化
    public static List<IApprovalRecordItem> executeFormatPlugin(Process process, List<IApprovalRecordItem> items) {
        // Records with neither a group id nor a task id go into fmtItems first, ahead of all
        // grouped records. The LinkedHashMap keeps groups in first-seen order, so A(group g1),
        // B(no ids), C(task t2) comes out as B, then g1's records, then t2's.
        FlowElement element = null;
        //按groupId分组的记录
        Map<String, List<IApprovalRecordItem>> groups = new LinkedHashMap<>(items == null ? 16 : items.size());
        Map<String, String> typeMap = new HashMap<>();
        List<IApprovalRecordItem> fmtItems = new ArrayList<>();
        if (items != null && !items.isEmpty()) {
            for (IApprovalRecordItem ai : items) {
                // 按groupId分组，没有groupId时使用taskId
                String groupid = WfUtils.isNotEmpty(ai.getGroupId()) ? ai.getGroupId() : ai.getTaskId();
                if (WfUtils.isEmpty(groupid)) {
                    fmtItems.add(ai);
                    continue;
                }

                List<IApprovalRecordItem> g = groups.get(groupid);
                if (g == null) {
                    g = new ArrayList<>();
                }
                g.add(ai);
                groups.put(groupid, g);
                // Only the first record of each group sets the group's element type, so that
                // record's activity decides the batch formatter.
                if (typeMap.get(groupid) == null)
                    typeMap.put(groupid, process.getFlowElement(ai.getActivityId()).getType());
            }
        }
        // Needs an active command context to reach the dynamic model config cache.
        CommandContext commandContext = Context.getCommandContext();
        Map<String, Map<String, UserTask>> configCache = commandContext.getProcessEngineConfiguration().getDynModelConfigCache();
        //循环分组，依次执行配置的插件
        for (Entry<String, List<IApprovalRecordItem>> entry : groups.entrySet()) {
            String type = typeMap.get(entry.getKey());
            String formatter = ModelConfigUtil.getFormatRecordsPlugin(type, configCache);
            if (WfUtils.isNotEmpty(formatter)) {
                // The batch plugin's returned list replaces the group's records in the output.
                List<IApprovalRecordItem> ret = (List<IApprovalRecordItem>) ExternalInterfaceUtil.executeExtItf(ExtItfCallerType.FORMATFLOWRECORDS, formatter, entry.getValue());
                fmtItems.addAll(ret);
            } else {
                fmtItems.addAll(entry.getValue());
            }
        }
        //执行非批量接口的流程记录格式化
        for (IApprovalRecordItem ai : fmtItems) {
            element = process.getFlowElement(ai.getActivityId());
            if (element instanceof UserTask) {
                setCommentId(ai);
                FlowRecordUtil.executeFormatPlugin(process.getFlowRecordFormatter(), ((UserTask) element).getFlowRecordFormatter(), ai);
            }
        }

        return fmtItems;
    }

    //审批记录格式化
    public static IApprovalRecordItem executeFormatPlugin(Process process, IApprovalRecordItem approvalRecordItem) {
        FlowElement element = process.getFlowElement(approvalRecordItem.getActivityId());
        if (element instanceof UserTask) {
            setCommentId(approvalRecordItem);
            FlowRecordUtil.executeFormatPlugin(process.getFlowRecordFormatter(), ((UserTask) element).getFlowRecordFormatter(), approvalRecordItem);
        }
        return approvalRecordItem;
    }

    public static IApprovalRecordItem executeFormatPlugin(String processFmt, String nodeFmt, IApprovalRecordItem approvalRecordItem) {
        // A non-empty node formatter overrides the process one, e.g. an empty nodeFmt with
        // processFmt "X" runs "X".
        String extItf = WfUtils.isEmpty(nodeFmt) ? processFmt : nodeFmt;
        log.info("--begin execute formatPlugin: " + extItf);

        // 没有配置审批记录格式化插件就直接返回
        if (WfUtils.isEmpty(extItf)) {
            log.info("--Formater is null, return the item!");
            return approvalRecordItem;
        }

        setCommentId(approvalRecordItem);

        return (IApprovalRecordItem) ExternalInterfaceUtil.executeExtItf(ExtItfCallerType.FORMATFLOWRECORD, extItf, approvalRecordItem);
    }

    private static void setCommentId(IApprovalRecordItem item) {
        // Fills an empty comment id with taskId followed by userStr, treating null as empty, e.g.
        // "1001" and "u1" give "1001u1".
        if (WfUtils.isEmpty(item.getCommentId()))
            item.setCommentId(String.format("%s%s", item.getTaskId() != null ? item.getTaskId() : "", item.getUserStr() != null ? item.getUserStr() : ""));
    }

    public static Map<String, Object> getProcessAttachmentInfo(Long processInstanceId, Long taskId, String commentId) {

        Map<String, Object> attachmentInfo = new HashMap<>();
        StringBuilder attachmentIds = new StringBuilder();

        StringBuilder sql = new StringBuilder();
        sql.append("select furlid attachmentId from t_wf_hiattachment ");
        // Rows whose fuserid is 1 are excluded, and the rest come newest first.
        sql.append("where fprocinstid = ? and ftaskid = ? and fcontentid=? and fuserid != 1 ");
        sql.append("order by fcreatedate desc");

        // An empty commentId queries with 0. A non-numeric one makes Long.parseLong throw before
        // the query runs.
        Object[] params = {processInstanceId, taskId, WfUtils.isEmpty(commentId) ? 0L : Long.parseLong(commentId)};

        // try-with-resources closes the DataSet even if reading a row fails.
        try (DataSet ds = DB.queryDataSet("getProcessAttachment", DBRoute.workflow, sql.toString(), params)) {
            Iterator<Row> iter = ds.iterator();
            Row r = null;

            while (iter.hasNext()) {
                r = iter.next();
                // Every id is followed by a comma, so two rows give "5,3," and no rows give an
                // empty string.
                attachmentIds.append(r.getLong("attachmentId")).append(",");
            }
        }

        attachmentInfo.put("attachmentIds", attachmentIds.toString());
        // The same comma-joined string is handed to CoordinateRecordUtil to build the attachment
        // details.
        attachmentInfo.put("attachments", CoordinateRecordUtil.getApprovalAttachments(attachmentIds.toString()));

        return attachmentInfo;
    }


}
