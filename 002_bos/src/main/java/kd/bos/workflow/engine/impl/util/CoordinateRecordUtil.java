package kd.bos.workflow.engine.impl.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.component.approvalrecord.ApprovalAttachmentInfo;
import kd.bos.workflow.engine.WfUtils;

/**
 * Questions about coordination ("协调") on tasks: who coordinates a task, whether a coordinate
 * request is open or answered, and the opinions and attachments of the answers. Coordinators are
 * task participants of type "coordinate"; requests and answers are task handle logs.
 */
public class CoordinateRecordUtil {

    private static final String PARTICIPANT = "wf_participant";
    private static final String HIPARTICIPANT = "wf_hiparticipant";
    private static final String TASKHANDLELOG = "wf_taskhandlelog";
    private static final String COORDINATE = "coordinate";
    private static final String AUTOCOORDINATE = "autoCoordinate";
    private static final String TRANSFER = "transfer";
    private static final String TASKID = "taskid";
    private static final String USERID = "userid";
    private static final String TYPE = "type";

    private CoordinateRecordUtil() {
    }

    /**
     * Null or empty text gives null. A Long passes through unchanged. Anything else is read from
     * its text, so "12" and 12 both give 12, and non-numeric text throws NumberFormatException.
     */
    private static Long toLong(Object value) {
        if (value == null || WfUtils.isEmpty(value.toString())) {
            return null;
        }
        return value instanceof Long ? (Long) value : Long.valueOf(value.toString());
    }

    private static boolean exists(String entity, QFilter... filters) {
        return QueryServiceHelper.exists(entity, filters);
    }

    /** Whether the user is a runtime participant of the task with the given type. */
    public static boolean isParticipant(Object taskId, Object userId, String type) {
        Long tid = toLong(taskId);
        Long uid = toLong(userId);
        // Without both ids nothing is queried.
        if (tid == null || uid == null) {
            return false;
        }
        return exists(PARTICIPANT, new QFilter(TASKID, "=", tid), new QFilter(USERID, "=", uid), new QFilter(TYPE, "=", type));
    }

    /** Whether the user was a participant of the (historic) task with the given type. */
    public static boolean isHiparticipant(Object taskId, Object userId, String type) {
        Long tid = toLong(taskId);
        Long uid = toLong(userId);
        if (tid == null || uid == null) {
            return false;
        }
        return exists(HIPARTICIPANT, new QFilter(TASKID, "=", tid), new QFilter(USERID, "=", uid), new QFilter(TYPE, "=", type));
    }

    /** The runtime participants of a task: user id to participant type. */
    public static Map<Long, String> getParticipantsByTaskId(Long taskId) {
        Map<Long, String> ret = new LinkedHashMap<>();
        DynamicObjectCollection rows = QueryServiceHelper.query(PARTICIPANT, "userid,type",
                new QFilter[] { new QFilter(TASKID, "=", taskId) });
        for (DynamicObject row : rows) {
            // A user listed twice keeps the type of the last row read but stays at the position of
            // its first row.
            ret.put(row.getLong(USERID), row.getString(TYPE));
        }
        return ret;
    }

    /** Whether any coordinate request was made on the task. */
    public static boolean coordinateRecoredIsExist(Long taskId) {
        // Counts only explicit coordinate requests, not autoCoordinate entries.
        return exists(TASKHANDLELOG, new QFilter(TASKID, "=", taskId), new QFilter(TYPE, "=", COORDINATE));
    }

    /** Whether the user was asked to coordinate on the task. */
    public static boolean isCoordinateRecord(Long taskId, Object userId) {
        return exists(TASKHANDLELOG, new QFilter(TASKID, "=", taskId), new QFilter(TYPE, "=", COORDINATE),
                new QFilter("assigneeid", "=", toLong(userId)));
    }

    /** Whether the user was made a coordinator of the task automatically by the node settings. */
    public static boolean isAutoCoordinateRecord(Long taskId, Object userId) {
        return exists(TASKHANDLELOG, new QFilter(TASKID, "=", taskId), new QFilter(TYPE, "=", AUTOCOORDINATE),
                new QFilter("assigneeid", "=", toLong(userId)));
    }

    /** Whether the user took part in coordination on the task, as requester or coordinator. */
    public static boolean isShowCoordinate(Long taskId, Long userId) {
        QFilter byTask = new QFilter(TASKID, "=", taskId);
        QFilter byType = new QFilter(TYPE, "in", new String[] { COORDINATE, AUTOCOORDINATE });
        // The user matches as the owner or as the assignee of a coordinate or autoCoordinate log.
        // The task and type filters apply to both cases.
        QFilter byUser = new QFilter("ownerid", "=", userId).or(new QFilter("assigneeid", "=", userId));
        return exists(TASKHANDLELOG, byTask, byType, byUser);
    }

    /** Whether the user handed the coordination of the task on to someone else. */
    public static Boolean isTransfered(Long taskId, Object userId) {
        // Boxed, but never null, since it comes straight from a boolean.
        return exists(TASKHANDLELOG, new QFilter(TASKID, "=", taskId), new QFilter(TYPE, "=", TRANSFER),
                new QFilter("ownerid", "=", toLong(userId)));
    }

    /** Whether the current user coordinates any of the tasks. */
    public static boolean getIsContainCoordinateRecored(Collection<Long> taskIds) {
        if (taskIds == null || taskIds.isEmpty()) {
            return false;
        }
        // The user is read from the request context, so the answer depends on who calls.
        return exists(PARTICIPANT, new QFilter(TASKID, "in", taskIds), new QFilter(TYPE, "=", COORDINATE),
                new QFilter(USERID, "=", toLong(RequestContext.get().getUserId())));
    }

    /** Whether any of the tasks still waits for a coordinator's answer. */
    public static boolean getIsExistUndoCoordinateRecord(Collection<Long> taskIds) {
        if (taskIds == null || taskIds.isEmpty()) {
            return false;
        }
        // Counts coordinate participant rows of any user, unlike getIsContainCoordinateRecored.
        return exists(PARTICIPANT, new QFilter(TASKID, "in", taskIds), new QFilter(TYPE, "=", COORDINATE));
    }

    public static boolean getIsExistUndoCoordinateRecord(String taskId) {
        // A null or blank id gives false without a query.
        Long tid = toLong(taskId);
        if (tid == null) {
            return false;
        }
        List<Long> ids = new ArrayList<>(1);
        ids.add(tid);
        return getIsExistUndoCoordinateRecord(ids);
    }

    /** The latest opinion the user gave on the task in a handle log of the given type. */
    public static String getCoordinateMsg(String taskId, String userId, String type) {
        Long tid = toLong(taskId);
        Long uid = toLong(userId);
        if (tid == null || uid == null) {
            return null;
        }
        // Sorted newest first and only the first row is used. Rows with the same createdate come
        // in whatever order the query returns.
        DynamicObjectCollection rows = QueryServiceHelper.query(TASKHANDLELOG, "opinion,createdate",
                new QFilter[] { new QFilter(TASKID, "=", tid), new QFilter("assigneeid", "=", uid),
                        new QFilter(TYPE, "=", type) }, "createdate desc");
        return rows.isEmpty() ? null : rows.get(0).getString("opinion");
    }

    /** The host attachments with the given comma-separated ids, in that order. */
    public static List<ApprovalAttachmentInfo> getApprovalAttachments(String attachmentIds) {
        List<ApprovalAttachmentInfo> ret = new ArrayList<>();
        if (WfUtils.isEmpty(attachmentIds)) {
            return ret;
        }
        List<Long> ids = new ArrayList<>();
        for (String id : attachmentIds.split(",")) {
            // Blank pieces, as in "1,,2" or after a trailing comma, are dropped. A non-numeric
            // piece throws NumberFormatException.
            if (WfUtils.isNotEmpty(id.trim())) {
                ids.add(Long.valueOf(id.trim()));
            }
        }
        if (ids.isEmpty()) {
            return ret;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("bos_attachment", "id,FATTACHMENTNAME,url,FATTACHMENTSIZE,FEXTNAME",
                new QFilter[] { new QFilter("id", "in", ids) });
        Map<Long, DynamicObject> byId = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            byId.put(row.getLong("id"), row);
        }
        // The output follows the given id order, not the query's. Ids without an attachment row
        // are left out. A repeated id, as in "5,5", yields the attachment twice.
        for (Long id : ids) {
            DynamicObject row = byId.get(id);
            if (row == null) {
                continue;
            }
            ApprovalAttachmentInfo info = new ApprovalAttachmentInfo();
            info.setId(String.valueOf(id));
            info.setName(row.getString("FATTACHMENTNAME"));
            info.setUrl(row.getString("url"));
            info.setSize(row.getLong("FATTACHMENTSIZE"));
            info.setType(row.getString("FEXTNAME"));
            ret.add(info);
        }
        return ret;
    }
}
