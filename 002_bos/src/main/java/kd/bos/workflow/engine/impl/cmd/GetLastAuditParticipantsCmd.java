/*
 * execute first picks the round's parent task. It then collects the ids of that parent's child
 * tasks from wf_hitaskinst. Finally it reads the comment records for those tasks from wf_hicomment
 * and gathers each commenting user once, in query order. If there is no parent task and no child
 * task, the result is an empty list.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * Who voted in the latest round of a voting (Yunzhijia) node, optionally only those who chose
 * the given kind of decision (e.g. "approve"). A round is the set of tasks under one parent
 * task: the given one, else the node's latest.
 */
public class GetLastAuditParticipantsCmd implements Command<List<Long>>, Serializable {

    private static final long serialVersionUID = 1L;
    private Long processInstanceId;
    private String activityId;
    private String auditType;
    private String parentTaskId;

    public GetLastAuditParticipantsCmd(Long processInstanceId, String activityId, String auditType, String parentTaskId) {
        this.processInstanceId = processInstanceId;
        this.activityId = activityId;
        this.auditType = auditType;
        this.parentTaskId = parentTaskId;
    }

    @Override
    public List<Long> execute(CommandContext commandContext) {
        List<Long> ret = new ArrayList<>();
        // A given parentTaskId must parse as a long; non-numeric text throws
        // NumberFormatException.
        Long parentId = WfUtils.isNotEmpty(parentTaskId) ? Long.valueOf(parentTaskId) : findLatestParentTaskId();
        if (parentId == null) {
            return ret;
        }
        List<Long> roundTaskIds = new ArrayList<>();
        // The round is the child tasks of the parent. The parent task's own comments are not
        // counted.
        for (DynamicObject task : QueryServiceHelper.query("wf_hitaskinst", "id",
                new QFilter[] { new QFilter("parentTaskId", "=", parentId) })) {
            roundTaskIds.add(task.getLong("id"));
        }
        if (roundTaskIds.isEmpty()) {
            return ret;
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("processInstanceId", "=", processInstanceId));
        filters.add(new QFilter("taskId", "in", roundTaskIds));
        // Only records of type "comment" count, so other records on the same tasks are left out.
        filters.add(new QFilter("type", "=", "comment"));
        if (WfUtils.isNotEmpty(auditType)) {
            filters.add(new QFilter("decisionType", "=", auditType));
        }
        DynamicObjectCollection comments = QueryServiceHelper.query("wf_hicomment", "userId", filters.toArray(new QFilter[0]));
        for (DynamicObject comment : comments) {
            Long userId = comment.getLong("userId");
            // A user who commented several times is listed once, at the position of their first
            // comment.
            if (!ret.contains(userId)) {
                ret.add(userId);
            }
        }
        return ret;
    }

    private Long findLatestParentTaskId() {
        // Top-level tasks (parentTaskId 0) of this node in this instance, newest createDate first.
        // Only the first row's id is used, so with two rounds the later-created parent is chosen.
        DynamicObjectCollection parents = QueryServiceHelper.query("wf_hitaskinst", "id,createDate",
                new QFilter[] { new QFilter("processInstanceId", "=", processInstanceId),
                        new QFilter("taskDefinitionKey", "=", activityId), new QFilter("parentTaskId", "=", 0L) },
                "createDate desc");
        return parents.isEmpty() ? null : parents.get(0).getLong("id");
    }
}
