/*
 * Collects the coordination records of one task group as approval-record items: opinions already
 * given, plus coordinators still attached to the current node. execute first runs getCommentData,
 * which reads coordinate-type comment history with owner id 1 and fills taskIdMapAttechmentId with
 * attachment ids. It then runs getCurrentRecord, which reads coordinate-type participants with
 * owner id 1 on the group task or its child tasks. formatData walks the combined list, attaching
 * files from that shared map, filling avatar, display name and open id, and setting the owner
 * name. The call order matters because formatData reads the map that getCommentData fills.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.component.approvalrecord.ApprovalAttachmentInfo;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.flowchart.TaskHandleRecordsHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem;
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;

/**
 *
 * @Description: 自动协办意见
 *
 */
public class GetAutoCoordinatorRecordCmd implements Command<List<IApprovalRecordItem>> {

    /**
     * Task group whose coordination records are read; it is bound into both queries and into
     * handleRecordsHelper.
     */
    private Long groupId;
    /**
     * Filled by getCommentData and read by formatData. The key is the task id text followed
     * directly by the user id, so task 100 and user 7 give "1007". The value is the
     * comma-separated attachment ids of that user's coordinate comment.
     */
    private Map<String, String> taskIdMapAttechmentId = new HashMap<String, String>();
    /**
     * Created once with the group id and queried for each record by hasTransferRecords.
     */
    private TaskHandleRecordsHelper handleRecordsHelper;

    private static final String FMESSAGE = "fmessage";
    private static final String FASSIGNEE = "fassignee";
    private static final String FCOORDINVITEOPINION = "fcoordinviteopinion";
    private static final String USERNAME = "username";
    private static final String USERNAMEFORMAT = "usernameformat";
    private static final String FUSERNAMEFORMATTER = "fusernameformatter";

    public GetAutoCoordinatorRecordCmd(Long groupId) {
        this.groupId = groupId;
        this.handleRecordsHelper = new TaskHandleRecordsHelper(groupId);
    }

    @Override
    public List<IApprovalRecordItem> execute(CommandContext cct) {
        // Comment-based records come first and current participants follow; formatData keeps this
        // order.
        List<IApprovalRecordItem> coordinatorRecords = new ArrayList<>();

        // 协办意见给出的意见查询
        List<IApprovalRecordItem> approvalCoordinator = getCommentData();
        coordinatorRecords.addAll(approvalCoordinator);

        //与当前节点相关的协办人
        List<IApprovalRecordItem> currentCoordinator = getCurrentRecord();
        coordinatorRecords.addAll(currentCoordinator);

        // Must run after both loaders, because attachments come from the map that getCommentData
        // filled.
        formatData(coordinatorRecords);
        return coordinatorRecords;
    }

    private void formatData(List<IApprovalRecordItem> coordinatorRecords) {
        // Used to withhold the open id from the requesting user's own records.
        String currentUserId = RequestContext.get().getUserId();
        Map<Long, Map<String, String>> userInfos = new HashMap<>();
        for (IApprovalRecordItem i : coordinatorRecords) {
            if (WfUtils.isNotEmpty(i.getTaskId()) && WfUtils.isNotEmpty(i.getUserId())) {
                // Builds the same key as getCommentData: a String task id plus a Long user id
                // concatenates, so task "100" and user 7 look up "1007". The full comma list
                // replaces the single id that the first row stored in state.
                String attachmentIds = this.taskIdMapAttechmentId.get(i.getTaskId() + i.getUserId());
                if (WfUtils.isNotEmpty(attachmentIds)) {
                    i.setState(attachmentIds);
                    List<ApprovalAttachmentInfo> attachments =
                            CoordinateRecordUtil.getApprovalAttachments(attachmentIds);
                    i.setAttachments(attachments);
                }
            }

            //用户id
            Long userId = i.getUserId();
            Map<String, String> m = WfUtils.getUserInfo(userInfos, userId, i.getAssignee(), false);

            //设置头像，名称
            if (m != null) {
                i.setAvatar(m.get("imgsrc"));
                // The display name is the user's true name with a leading space.
                i.setAssignee(" " + m.get("ftruename"));
                // The open id is set only for records of users other than the current one.
                if (!currentUserId.equals(userId.toString())){
                    i.setOpenId(m.get("fopenid"));
                }

                String assignee = i.getAssignee();
                // A record without a time has given no opinion yet, which holds for every item
                // from getCurrentRecord. Such items lose any attachments, and if the display name
                // contains '|' they get the localized in-progress suffix.
                if (WfUtils.isEmpty(i.getTime())) {
                    if(WfUtils.isNotEmpty(assignee) && assignee.contains("|")){
                        i.setAssignee(assignee + ResManager.loadKDString(" 正在协办", "GetCoordinatorRecordCmd_1","bos-wf-engine"));
                    }
                    i.setAttachments(null);
                }
            }
            Long ownerId = i.getOwnerId();
            // Owner id 1 is shown as the localized system name and skips the participant lookup
            // below; both queries select only rows with owner id 1.
            if (ownerId.longValue() == 1L) {
                i.setOwnerName(ResManager.loadKDString("系统", "GetCoordinatorRecordCmd_2","bos-wf-engine"));
                continue;
            }

            //加签人信息优先格式化姓名,put到ownerName上
            QFilter filter = new QFilter("type","=","participant");
            QFilter[] filters = new QFilter[] {filter};
            DynamicObject hiparticipant  = ParticipantHelper.getUserNameFormatByDynamicObject(ownerId,Long.valueOf(i.getTaskId()),"wf_hiparticipant","usernameformatter," + USERNAME ,filters);
            ILocaleString nameFormat = new LocaleString();
            if(hiparticipant != null && WfUtils.isNotEmpty(hiparticipant.getLocaleString("usernameformatter"))){
                nameFormat = hiparticipant.getLocaleString("usernameformatter");
            }else if(hiparticipant != null && WfUtils.isNotEmpty(hiparticipant.getLocaleString(USERNAME))){
                nameFormat = hiparticipant.getLocaleString(USERNAME);
            }
            String name = null;
            if (WfUtils.isNotEmpty(nameFormat)){
                name = nameFormat.getLocaleValue();
            }
            i.setOwnerName(name);
        }
    }

    /**
     * Reads the group's coordinate comments with owner id 1, oldest first, with text translated
     * for the request language and any attachment ids.
     */
    private List<IApprovalRecordItem> getCommentData() {
        String masterTableAlias = "a";
        String multiLangTableAlias = "b";
        String entityNumber = "wf_hicomment";
        String messageSQL =
                WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, FMESSAGE,
                        FMESSAGE, "message");
        String resultNameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias,
                "fresultname", "fresultname", "resultname");
        String assigneeSQL =
                WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, FASSIGNEE,
                        FASSIGNEE, "assignee");
        String activityNameSQL =
                WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias,
                        "factivityname", "factivityname", "activityname");
        String subActivityNameSQL =
                WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias,
                        "fsubactivityname", "subactivityname", "subactivityname");
        String coordInviteOpinionSQL =
                WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias,
                        FCOORDINVITEOPINION, FCOORDINVITEOPINION, "coordinviteopinion");
        String userNameFormatterSQL =
                WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias,
                        FUSERNAMEFORMATTER, FUSERNAMEFORMATTER, USERNAMEFORMAT);

        List<IApprovalRecordItem> coordinatorRecords = new ArrayList<>();
        // The attachment LEFT JOIN returns one row per attachment, so a comment with three files
        // comes back as three rows, which the loop merges.
        String sql = "select " + messageSQL + "," + coordInviteOpinionSQL + ",a.ftaskid"
                + ",a.frichtextmessage,a.ftype,a.fuserid," + resultNameSQL + ","
                + userNameFormatterSQL + ",a.fdecisiontype,a.ftime,a."
                + "fgroupid," + assigneeSQL + ",a.factivityid," + activityNameSQL
                + ",a.fownerid,a.fispublic,a.fterminalway"
                + ",c.furlid attachmentId," + subActivityNameSQL + " from t_wf_hicomment a left "
                + "join t_wf_hicomment_l b on a.fid=b.fid left join t_wf_hiattachment"
                + " c on c.fcontentId = a.fid where a.fgroupid=? and b.flocaleId=? and a.ftype='coordinate' "
                + "and a.fownerid=1 ORDER BY a.ftime ASC";
        // Placeholders in order: the group id as a string, then the request language name for the
        // translation table.
        Object[] params = new Object[] {String.valueOf(this.groupId), RequestContext.get().getLang().name()};
        DataSet ds = DB.queryDataSet("GetCoordinatorRecord", DBRoute.workflow, sql, params);
        Throwable error = null;
        try {
            Long userId = null;
            String userName = null;
            Long ownerId = null;
            Long taskId = null;
            Iterator<Row> iter = ds.iterator();
            while (iter.hasNext()) {
                ApprovalRecordItem item = new ApprovalRecordItem();
                Row r = iter.next();
                r.getBoolean("fispublic");
                ownerId = r.getLong("fownerid");
                // fgroupid, not ftaskid, becomes the item's task id, so every comment item carries
                // the group id.
                taskId = r.getLong("fgroupid");
                userId = r.getLong("fuserid");
                String userNameFormat = r.getString(FUSERNAMEFORMATTER);
                userName = ParticipantHelper.getUserName(r.getString(FASSIGNEE), userNameFormat);
                item.setTaskId(taskId.toString());
                Long attachmentId = r.getLong("attachmentId");
                if (WfUtils.isNotEmpty(attachmentId)) {
                    // The key concatenates as text, so group 100 and user 7 give "1007";
                    // formatData must build the same key.
                    String key = taskId + "" + userId;
                    String attachmentIdsStr = this.taskIdMapAttechmentId.get(key);
                    // 同一条意见的其他附件只追加到已有记录上
                    if (WfUtils.isNotEmpty(attachmentIdsStr)) {
                        // Attachment 12 arriving after 11 turns the entry into "11,12", and
                        // continue skips building a second item for the repeated comment.
                        attachmentIdsStr = attachmentIdsStr + "," + attachmentId;
                        this.taskIdMapAttechmentId.put(key, attachmentIdsStr);
                        continue;
                    }
                    this.taskIdMapAttechmentId.put(key, attachmentId.toString());
                    // State holds only the first id for now; formatData overwrites it with the
                    // full list.
                    item.setState(String.valueOf(attachmentId));
                }
                item.setCoordInviteOpinion(r.getString(FCOORDINVITEOPINION));
                String richTextMessage = r.getString("frichtextmessage");
                // Rich text is used when it is non-empty; otherwise the plain translated message
                // is used.
                String message = WfUtils.isEmpty(richTextMessage) ? r.getString(FMESSAGE) : richTextMessage;
                item.setMessage(message);
                item.setUserId(userId);
                item.setUserStr(String.valueOf(userId));
                item.setAssignee(userName);
                item.setOwnerId(ownerId);
                Date time = r.getDate("ftime");
                // A null time leaves time and formatTime unset, so formatData treats the item as
                // pending.
                if (time != null) {
                    item.setTime(WfUtils.parseToUserZoneDateString(time));
                    item.setFormatTime(time.getTime());
                }
                item.setShowTransferRecord(this.hasTransferRecords(userId));
                item.setTerminalWay(r.getString("fterminalway"));
                coordinatorRecords.add(item);
            }
        } catch (Throwable e) {
            error = e;
            throw e;
        } finally {
            // Has the same effect as try-with-resources: the DataSet is closed on every path. If
            // the body threw, a failure from close is added as suppressed, so the original
            // exception is the one that propagates.
            if (ds != null) {
                if (error != null) {
                    try {
                        ds.close();
                    } catch (Throwable e) {
                        error.addSuppressed(e);
                    }
                } else {
                    ds.close();
                }
            }

        }
        return coordinatorRecords;
    }

    /**
     * Reads coordinate participants with owner id 1 whose task or parent task is the group, with
     * localized user names. The items carry no time or message, so formatData treats all of them
     * as pending.
     */
    private List<IApprovalRecordItem> getCurrentRecord() {

        List<IApprovalRecordItem> coordinatorRecords = new ArrayList<>();
        String userNameSQL =
                WfMultiLangUtils.getGeneralLangSQL("wf_participant", "c", "d", "fusername",
                        USERNAME, USERNAME);
        String userNameFormatSQL =
                WfMultiLangUtils.getGeneralLangSQL("wf_participant",
                        "c", "d", FUSERNAMEFORMATTER, USERNAMEFORMAT,
                        USERNAMEFORMAT);
        String sql  = "select c.fownerId ownerId,c.fuserid userId, c.fispublic ispublic,c.ftaskid taskid,"+userNameSQL+" ,"+userNameFormatSQL+
                " from t_wf_participant c left JOIN t_wf_participant_l d ON c.FID = d.FID  where c.ftype='coordinate' " +
                "and c.fownerId=1 and (c.ftaskid=? or c.fparenttaskid=?) and d.FLocaleID =?";
        String lang = RequestContext.get().getLang().toString();
        // groupId fills both the task id and parent task id placeholders, followed by the
        // language.
        Object[] params = {groupId,groupId,lang};
        DataSet ds = DB.queryDataSet("GetCoordinatorRecord", DBRoute.workflow, sql, params);
        Throwable error = null;
        try {
            Long userId = null;
            String userName = null;
            Long ownerId = null;
            Long taskId = null;

            Iterator<Row> iter = ds.iterator();
            while (iter.hasNext()) {
                ApprovalRecordItem item = new ApprovalRecordItem();
                Row r = iter.next();
                userId = r.getLong("userId");
                String userNameFormat = r.getString(USERNAMEFORMAT);
                // The display name comes from the translated user name together with its format
                // value.
                userName = ParticipantHelper.getUserName(r.getString(USERNAME), userNameFormat);
                ownerId = r.getLong("ownerId");
                taskId = r.getLong("taskid");
                item.setUserId(userId);
                item.setUserStr(String.valueOf(userId));
                item.setAssignee(userName);
                // This is the participant's own task id, which can be a child task of the group
                // rather than the group itself.
                item.setTaskId(taskId.toString());
                item.setOwnerId(ownerId);
                item.setShowTransferRecord(this.hasTransferRecords(userId));
                coordinatorRecords.add(item);
            }

            return coordinatorRecords;
        } catch (Throwable e) {
            error = e;
            throw e;
        } finally {
            // Closes the DataSet the same way as getCommentData; the return inside try runs this
            // block before leaving.
            if (ds != null) {
                if (error != null) {
                    try {
                        ds.close();
                    } catch (Throwable e) {
                        error.addSuppressed(e);
                    }
                } else {
                    ds.close();
                }
            }

        }

    }


    /**
     * True only when the helper, built for this group, returns a non-null, non-empty list of the
     * user's coordinate transfer records.
     */
    private boolean hasTransferRecords(Long userId) {
        List<TaskHandleLogEntity> result = this.handleRecordsHelper.getUserCoordinateTransferRecord(userId);
        return result != null && !result.isEmpty();
    }
}
