package kd.bos.workflow.engine.impl.flowchart;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;

/**
 * What the record processors of one node share: the instance and node, and the approvers and
 * transfer logs they look up, each loaded once.
 */
public class SharedParameters {

    private final Long procInstId;
    private final String activityId;
    /**
     * Both caches live as long as this object, so rows changed in the meantime are not seen again.
     */
    private final Map<Long, ApproverInfo> users = new HashMap<>();
    private final Map<String, TaskHandleLogEntity> transferLogs = new HashMap<>();

    public SharedParameters(Long procInstId, String activityId) {
        this.procInstId = procInstId;
        this.activityId = activityId;
    }

    public Long getProcInstId() {
        return procInstId;
    }

    public String getActivityId() {
        return activityId;
    }

    /** The approver's display data; null for an unknown user. */
    public ApproverInfo getUserInfo(Long userId) {
        if (userId == null) {
            return null;
        }
        // Checked with containsKey rather than get, so a user not found is cached as null and
        // never queried twice.
        if (!users.containsKey(userId)) {
            DynamicObject user = QueryServiceHelper.queryOne("bos_user", "id,name,useropenid,picturefield",
                    new QFilter[] { new QFilter("id", "=", userId) });
            ApproverInfo info = null;
            if (user != null) {
                info = new ApproverInfo();
                info.setId(userId);
                info.setName(user.getString("name"));
                info.setOpenId(user.getString("useropenid"));
                info.setAvatar(user.getString("picturefield"));
            }
            users.put(userId, info);
        }
        return users.get(userId);
    }

    /** The log of the task being transferred to the user; null when it was not. */
    public TaskHandleLogEntity getTaskTranserLog(Long taskId, Long userId) {
        // For example, task 5 and user 7 give "5-7"; a null id appears as "null".
        String key = taskId + "-" + userId;
        if (!transferLogs.containsKey(key)) {
            List<TaskHandleLogEntity> logs = Context.getCommandContext().getTaskHandleLogEntityManager().findByQueryFilters(
                    new QFilter[] { new QFilter("taskid", "=", taskId), new QFilter("assigneeid", "=", userId),
                            new QFilter("type", "=", "transfer") });
            // The last log returned stands for the transfer. A null is cached too, so a task with
            // no transfer is looked up only once.
            transferLogs.put(key, logs == null || logs.isEmpty() ? null : logs.get(logs.size() - 1));
        }
        return transferLogs.get(key);
    }
}
