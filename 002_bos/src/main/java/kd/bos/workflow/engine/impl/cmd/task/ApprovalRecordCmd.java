/*
 * Builds approval record groups in execute. getProcessInstanceIds picks the instances. For each
 * one, addComments turns its handling comments into items and returns "taskId/userId" keys for who
 * handled what, and addPendingParticipants uses those keys to add only participants still without
 * a record. Both steps pass items through group, which keeps one ApprovalRecordGroup per group id
 * in a LinkedHashMap shared over all instances. Both also pass items through fillUser, which reads
 * user details through the userInfos cache.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.flowchart.ApprovalRecordGroup;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;

/**
 * The approval records (审批记录) of a process instance, or of every process instance of a bill
 * when no instance id is given, grouped by task.
 * <p>
 * Each handling comment becomes a record of the group of its task (the comment's group id, else
 * its task id); coordination comments are left to the coordination commands. The participants of
 * the open tasks who have not handled them yet follow as pending records ("等待审批") without
 * time. Groups come in the order of their first record; the group id is always numeric text.
 */
public class ApprovalRecordCmd implements Command<List<IApprovalRecordGroup>>, Serializable {

    private static final long serialVersionUID = 1L;

    private static final String COORDINATE = "coordinate";
    private static final String PARTICIPANT = "participant";

    private final Long processInstanceId;
    private final String businessKey;

    /**
     * Cache of user details handed to WfUtils.getUserInfo, kept for as long as the command
     * instance lives. Being transient, it is null after deserialization.
     */
    private transient Map<Long, Map<String, String>> userInfos = new HashMap<>();

    public ApprovalRecordCmd(Long processInstanceId, String businessKey) {
        this.processInstanceId = processInstanceId;
        this.businessKey = businessKey;
    }

    @Override
    public List<IApprovalRecordGroup> execute(CommandContext commandContext) {
        // Rebuilds the cache when deserialization has left it null.
        if (userInfos == null) {
            userInfos = new HashMap<>();
        }
        // Keyed by group id across every instance, so items with equal group ids from different
        // instances end up in one group.
        Map<String, ApprovalRecordGroup> groups = new LinkedHashMap<>();
        for (Long procInstId : getProcessInstanceIds(commandContext)) {
            Set<String> handled = addComments(commandContext, procInstId, groups);
            addPendingParticipants(commandContext, procInstId, groups, handled);
        }
        return new ArrayList<>(groups.values());
    }

    private List<Long> getProcessInstanceIds(CommandContext commandContext) {
        List<Long> ids = new ArrayList<>();
        // A zero id counts as no id, and a given id wins over the business key.
        if (processInstanceId != null && processInstanceId != 0L) {
            ids.add(processInstanceId);
            return ids;
        }
        // With neither an id nor a business key the list stays empty, and execute returns an empty
        // list.
        if (WfUtils.isEmpty(businessKey)) {
            return ids;
        }
        // Ordered by create date ascending, so the records of older instances come first.
        List<HistoricProcessInstanceEntity> instances = commandContext.getHistoricProcessInstanceEntityManager()
                .findByQueryFilters(new QFilter[] { new QFilter("businesskey", "=", businessKey) }, "id,createdate", "createdate asc");
        if (instances != null) {
            for (HistoricProcessInstanceEntity instance : instances) {
                // Skips an id that is already listed.
                if (!ids.contains(instance.getId())) {
                    ids.add(instance.getId());
                }
            }
        }
        return ids;
    }

    /** Adds the comment records; returns "taskId/userId" of everyone who handled a task. */
    private Set<String> addComments(CommandContext commandContext, Long procInstId, Map<String, ApprovalRecordGroup> groups) {
        Set<String> handled = new HashSet<>();
        List<CommentEntity> comments = commandContext.getCommentEntityManager().findCommentsByProcessInstanceId(procInstId);
        if (comments == null) {
            return handled;
        }
        // Sorts a copy, so the list returned by the manager keeps its own order.
        List<CommentEntity> sorted = new ArrayList<>(comments);
        // Oldest comment first; comments without a time go last.
        sorted.sort(Comparator.comparing(CommentEntity::getTime, Comparator.nullsLast(Comparator.naturalOrder())));
        for (CommentEntity comment : sorted) {
            // Coordinate comments give no record here and do not mark their user as handled.
            if (COORDINATE.equals(comment.getType())) {
                continue;
            }
            DynamicObject row = comment.getDynamicObject();
            ApprovalRecordItem item = new ApprovalRecordItem();
            // A comment without a task id uses "0", so all such comments that also lack a group id
            // share group "0".
            String taskId = comment.getTaskId() == null ? "0" : String.valueOf(comment.getTaskId());
            String groupId = getString(row, "groupId");
            // Example: a comment of task 123 whose groupId is "0" or empty goes to group "123",
            // while a groupId of "456" is kept as it is.
            if (WfUtils.isEmpty(groupId) || "0".equals(groupId)) {
                groupId = taskId;
            }
            item.setTaskId(taskId);
            item.setGroupId(groupId);
            item.setCommentId(String.valueOf(comment.getId()));
            item.setActivityId(comment.getActivityId());
            item.setActivityName(text(comment.getActivityName()));
            item.setSubactivityname(getString(row, "subactivityname"));
            item.setUserId(comment.getUserId());
            item.setUserStr(comment.getUserId() == null ? null : String.valueOf(comment.getUserId()));
            item.setOwnerId(comment.getOwnerId());
            // The shown name comes from the task assignee stored on the comment, formatted with
            // the comment's own formatter.
            ILocaleString name = ParticipantHelper.getUserName(comment.getTaskAssignee(), comment.getUserNameFormatter());
            item.setAssignee(text(name));
            String richText = getString(row, "richtextmessage");
            // Rich text, when present, wins over the plain localized message.
            item.setMessage(WfUtils.isNotEmpty(richText) ? richText : text(comment.getMessage()));
            item.setDecisionType(comment.getDecisionType());
            item.setResult(comment.getResultName());
            item.setType(comment.getType());
            item.setTerminalWay(getString(row, "terminalway"));
            item.setBusinessKey(comment.getBusinessKey());
            item.setEntityNumber(comment.getEntityNumber());
            item.setProcInstId(procInstId);
            Date time = comment.getTime();
            // The time text is in the user's zone and formatTime is in epoch milliseconds; both
            // stay unset when the comment has no time.
            if (time != null) {
                item.setTime(WfUtils.parseToUserZoneDateString(time));
                item.setFormatTime(time.getTime());
            }
            // Passes the assignee already set as the default name, so the real name is used only
            // when that name is empty.
            fillUser(item);
            group(groups, groupId, procInstId, comment.getActivityId(), item.getActivityName()).addChild(item);
            // A comment without a user gives a key such as "123/null".
            handled.add(taskId + "/" + comment.getUserId());
        }
        return handled;
    }

    private void addPendingParticipants(CommandContext commandContext, Long procInstId, Map<String, ApprovalRecordGroup> groups,
            Set<String> handled) {
        List<TaskEntity> tasks = commandContext.getTaskEntityManager().findTasksByProcessInstanceId(procInstId);
        if (tasks == null) {
            return;
        }
        // Loaded once and put in front of every pending name.
        String waiting = ResManager.loadKDString("等待审批：", "ApprovalRecordCmd_1", "bos-wf-engine");
        for (TaskEntity task : tasks) {
            List<IdentityLinkEntity> links = commandContext.getIdentityLinkEntityManager()
                    .findIdentityLinkByTaskIdAndType(task.getId(), PARTICIPANT);
            if (links == null) {
                continue;
            }
            String taskId = String.valueOf(task.getId());
            // A subtask joins the group of its parent task; a null or zero parent id makes the
            // task its own group.
            String groupId = task.getParentTaskId() != null && task.getParentTaskId() != 0L ? String.valueOf(task.getParentTaskId())
                    : taskId;
            for (IdentityLinkEntity link : links) {
                // Skips a participant who already left a non-coordinate comment on this same task
                // id.
                if (handled.contains(taskId + "/" + link.getUserId())) {
                    continue;
                }
                ApprovalRecordItem item = new ApprovalRecordItem();
                item.setTaskId(taskId);
                item.setGroupId(groupId);
                item.setActivityId(task.getTaskDefinitionKey());
                item.setActivityName(text(task.getName()));
                item.setUserId(link.getUserId());
                item.setUserStr(link.getUserId() == null ? null : String.valueOf(link.getUserId()));
                item.setOwnerId(link.getOwnerId());
                ILocaleString name = ParticipantHelper.getUserName(link.getUserName(), link.getUserNameFormatter());
                // Uses the link's formatted name as the default, then the waiting prefix is added
                // in front; with no name at all, the assignee is the prefix alone.
                fillUser(item, text(name));
                item.setAssignee(waiting + (item.getAssignee() == null ? "" : item.getAssignee()));
                item.setBusinessKey(task.getBusinessKey());
                item.setEntityNumber(task.getEntityNumber());
                item.setProcInstId(procInstId);
                // Pending items get no time, and the "pending" state sets them apart from comment
                // items.
                item.setState("pending");
                group(groups, groupId, procInstId, task.getTaskDefinitionKey(), item.getActivityName()).addChild(item);
            }
        }
    }

    private ApprovalRecordGroup group(Map<String, ApprovalRecordGroup> groups, String groupId, Long procInstId, String activityId,
            String activityName) {
        // The first item of a group fixes its process instance, activity id and activity name;
        // later items only join it.
        ApprovalRecordGroup group = groups.get(groupId);
        if (group == null) {
            group = new ApprovalRecordGroup(groupId);
            group.setProcessInstanceId(procInstId);
            group.setActivityId(activityId);
            group.setActivityName(activityName);
            groups.put(groupId, group);
        }
        return group;
    }

    private void fillUser(ApprovalRecordItem item) {
        fillUser(item, item.getAssignee());
    }

    /** Avatar, open id and the real name of the user when known; otherwise the given name stays. */
    private void fillUser(ApprovalRecordItem item, String defaultName) {
        // Set first, so an item without a user keeps the default name.
        item.setAssignee(defaultName);
        if (item.getUserId() == null) {
            return;
        }
        Map<String, String> info = WfUtils.getUserInfo(userInfos, item.getUserId(), defaultName, false);
        if (info != null) {
            item.setAvatar(info.get("imgsrc"));
            item.setOpenId(info.get("fopenid"));
            // Avatar and open id are taken whenever found, but the real name only replaces an
            // empty default.
            if (WfUtils.isEmpty(defaultName) && WfUtils.isNotEmpty(info.get("ftruename"))) {
                item.setAssignee(info.get("ftruename"));
            }
        }
    }

    private static String getString(DynamicObject row, String property) {
        // Returns null for a missing row, for a property the row lacks, or for a null value.
        if (row == null || !row.containsProperty(property)) {
            return null;
        }
        Object value = row.get(property);
        return value == null ? null : value.toString();
    }

    private static String text(ILocaleString value) {
        // Null passes through; otherwise returns the value for the current locale.
        return value == null ? null : value.getLocaleValue();
    }
}
