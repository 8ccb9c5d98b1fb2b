package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem;
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;

/**
 * The coordination (协办) records users asked for on the given tasks (not the automatic ones of
 * the system, owner 1): the opinions coordinators already gave, then the coordinators still
 * pending, who show as "正在协办" without time or attachments. Each opinion carries its
 * attachments.
 */
public class GetCoordinatorRecordByTaskIdsCmd implements Command<List<IApprovalRecordItem>> {

    private static final String COORDINATE = "coordinate";

    private final List<Long> taskIds;

    public GetCoordinatorRecordByTaskIdsCmd(List<Long> taskIds) {
        this.taskIds = taskIds;
    }

    @Override
    public List<IApprovalRecordItem> execute(CommandContext commandContext) {
        List<IApprovalRecordItem> records = new ArrayList<>();
        if (taskIds == null || taskIds.isEmpty()) {
            return records;
        }
        String lang = RequestContext.get().getLang().name();
        records.addAll(getGivenOpinions(lang));
        records.addAll(getPendingCoordinators(lang));
        return records;
    }

    private static String placeholders(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(i == 0 ? "?" : ",?");
        }
        return sb.toString();
    }

    private List<IApprovalRecordItem> getGivenOpinions(String lang) {
        String sql = "select a.fid, a.ftaskid, a.fuserid, a.fownerid, a.ftime, a.fterminalway, a.frichtextmessage,"
                + " b.fmessage, b.fassignee, b.fusernameformatter, b.fcoordinviteopinion, c.furlid attachmentid"
                + " from t_wf_hicomment a left join t_wf_hicomment_l b on a.fid = b.fid and b.flocaleid = ?"
                + " left join t_wf_hiattachment c on c.fcontentid = a.fid"
                + " where a.ftype = ? and a.fownerid <> ? and a.ftaskid in (" + placeholders(taskIds.size()) + ")"
                + " order by a.ftime asc";
        List<Object> params = new ArrayList<>(taskIds.size() + 3);
        params.add(lang);
        params.add(COORDINATE);
        params.add(1L);
        params.addAll(taskIds);
        Map<Long, ApprovalRecordItem> byComment = new LinkedHashMap<>();
        Map<Long, StringBuilder> attachmentIds = new LinkedHashMap<>();
        try (DataSet ds = DB.queryDataSet("GetCoordinatorRecordByTaskIds", DBRoute.workflow, sql, params.toArray())) {
            Iterator<Row> iter = ds.iterator();
            while (iter.hasNext()) {
                Row r = iter.next();
                Long commentId = r.getLong("fid");
                Long attachmentId = r.getLong("attachmentid");
                if (attachmentId != null && attachmentId != 0L) {
                    StringBuilder ids = attachmentIds.computeIfAbsent(commentId, k -> new StringBuilder());
                    ids.append(ids.length() == 0 ? "" : ",").append(attachmentId);
                }
                if (byComment.containsKey(commentId)) {
                    continue;
                }
                ApprovalRecordItem item = new ApprovalRecordItem();
                Long userId = r.getLong("fuserid");
                item.setTaskId(String.valueOf(r.getLong("ftaskid")));
                item.setUserId(userId);
                item.setUserStr(String.valueOf(userId));
                item.setOwnerId(r.getLong("fownerid"));
                item.setAssignee(ParticipantHelper.getUserName(r.getString("fassignee"), r.getString("fusernameformatter")));
                String richText = r.getString("frichtextmessage");
                item.setMessage(WfUtils.isEmpty(richText) ? r.getString("fmessage") : richText);
                item.setCoordInviteOpinion(r.getString("fcoordinviteopinion"));
                item.setTerminalWay(r.getString("fterminalway"));
                Date time = r.getDate("ftime");
                if (time != null) {
                    item.setTime(WfUtils.parseToUserZoneDateString(time));
                    item.setFormatTime(time.getTime());
                }
                byComment.put(commentId, item);
            }
        }
        for (Map.Entry<Long, StringBuilder> entry : attachmentIds.entrySet()) {
            ApprovalRecordItem item = byComment.get(entry.getKey());
            if (item != null) {
                item.setState(entry.getValue().toString());
                item.setAttachments(CoordinateRecordUtil.getApprovalAttachments(entry.getValue().toString()));
            }
        }
        return new ArrayList<>(byComment.values());
    }

    private List<IApprovalRecordItem> getPendingCoordinators(String lang) {
        String sql = "select c.fownerid, c.fuserid, c.ftaskid, d.fusername, d.fusernameformatter"
                + " from t_wf_participant c left join t_wf_participant_l d on c.fid = d.fid and d.flocaleid = ?"
                + " where c.ftype = ? and c.fownerid <> ? and c.ftaskid in (" + placeholders(taskIds.size()) + ")";
        List<Object> params = new ArrayList<>(taskIds.size() + 3);
        params.add(lang);
        params.add(COORDINATE);
        params.add(1L);
        params.addAll(taskIds);
        List<IApprovalRecordItem> records = new ArrayList<>();
        String pending = ResManager.loadKDString(" 正在协办", "GetCoordinatorRecordByTaskIdsCmd_1", "bos-wf-engine");
        try (DataSet ds = DB.queryDataSet("GetPendingCoordinatorsByTaskIds", DBRoute.workflow, sql, params.toArray())) {
            Iterator<Row> iter = ds.iterator();
            while (iter.hasNext()) {
                Row r = iter.next();
                ApprovalRecordItem item = new ApprovalRecordItem();
                Long userId = r.getLong("fuserid");
                item.setTaskId(String.valueOf(r.getLong("ftaskid")));
                item.setUserId(userId);
                item.setUserStr(String.valueOf(userId));
                item.setOwnerId(r.getLong("fownerid"));
                String name = ParticipantHelper.getUserName(r.getString("fusername"), r.getString("fusernameformatter"));
                item.setAssignee(name == null ? pending.trim() : name + pending);
                records.add(item);
            }
        }
        return records;
    }
}
