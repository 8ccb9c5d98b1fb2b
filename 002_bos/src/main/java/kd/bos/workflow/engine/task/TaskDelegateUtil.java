package kd.bos.workflow.engine.task;

import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;

/**
 * Delegation of tasks: a trustee handles a task for its participant (the delegator). A trustee
 * is a participant of the task whose owner is the delegator; the delegator's own participation
 * is kept hidden and carries the trustee's name.
 */
public class TaskDelegateUtil {

    private static final String PARTICIPANT = "wf_participant";

    private TaskDelegateUtil() {
    }

    /** "handler(代for whom)", e.g. a trustee's name with the delegator's. */
    public static String getDelegateAssigneeName(String name, String forName, String type) {
        // Without a delegator the handler's name is shown alone.
        if (WfUtils.isEmpty(forName)) {
            return name;
        }
        // A localized pattern whose first %s is the handler and second the delegator. Handler "A"
        // for "B" gives "A(代B)".
        String pattern = WfUtils.getPromptWordLocaleString("%s(代%s)", "TaskDelegateUtil_0", "bos-wf-engine").getLocaleValue();
        return String.format(pattern, name, forName);
    }

    private static QFilter trusteeFilter() {
        // Keeps only participations that have an owner. Rows whose owner is the user themself are
        // dropped by the callers' loops.
        return new QFilter("ownerid", ">", 0L);
    }

    private static DynamicObjectCollection trustees(Object taskIds) {
        // A Collection queries with "in", anything else with "=", so one id or many can be passed.
        QFilter byTask = taskIds instanceof Collection ? new QFilter("taskid", "in", taskIds) : new QFilter("taskid", "=", taskIds);
        return QueryServiceHelper.query(PARTICIPANT, "taskid,userid,ownerid",
                new QFilter[] { byTask, new QFilter("type", "=", "participant"), trusteeFilter() });
    }

    /** Whether someone handles the task for another participant. */
    public static boolean isContainDelegateTask(Long taskId) {
        for (DynamicObject row : trustees(taskId)) {
            // Only an owner different from the handling user counts as delegation.
            if (row.getLong("ownerid") != row.getLong("userid")) {
                return true;
            }
        }
        return false;
    }

    /** Whether the user handles any of the tasks for someone else. */
    public static boolean isContainDelegateTask(List<Long> taskIds, Long userId) {
        // Null or empty ids return false without a query. userId must be non-null.
        if (taskIds == null || taskIds.isEmpty()) {
            return false;
        }
        for (DynamicObject row : trustees(taskIds)) {
            if (userId.equals(row.getLong("userid")) && row.getLong("ownerid") != row.getLong("userid")) {
                return true;
            }
        }
        return false;
    }

    /** Whether the user handles the task for someone else. */
    public static Boolean isDelegateTask(Long taskId, Long userId) {
        // userId must be non-null.
        for (DynamicObject row : trustees(taskId)) {
            if (userId.equals(row.getLong("userid")) && row.getLong("ownerid") != row.getLong("userid")) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /** The delegator of the task as the user sees it: the user, if they delegated it, or whom they handle it for. */
    public static Long getDelegateTaskOwnerId(Long taskId, Long userId) {
        Long ownerForUser = null;
        for (DynamicObject row : trustees(taskId)) {
            long owner = row.getLong("ownerid");
            if (owner == row.getLong("userid")) {
                continue;
            }
            // A delegator is returned at once. Otherwise the result is the owner of the last row
            // the user handles for someone, or null if there is none.
            if (userId.equals(owner)) {
                return userId;
            }
            if (userId.equals(row.getLong("userid"))) {
                ownerForUser = owner;
            }
        }
        return ownerForUser;
    }

    /**
     * A delegator whose delegation is gone (no trustee handles the task for them any more) gets the
     * task back: their participation shows again without a trustee name.
     */
    public static void recoverTaskDelegate(CommandContext commandContext, Long taskId) {
        List<IdentityLinkEntity> links = commandContext.getIdentityLinkEntityManager().findIdentityLinksByTaskId(taskId);
        for (IdentityLinkEntity link : links) {
            if (WfUtils.isEmpty(link.getTrustName()) || !"participant".equals(link.getType())) {
                continue;
            }
            boolean delegated = false;
            for (IdentityLinkEntity other : links) {
                // The delegator stays delegated while any other link is owned by them and handled
                // by a different user. link.getUserId() must be non-null.
                if (other != link && link.getUserId().equals(other.getOwnerId()) && !link.getUserId().equals(other.getUserId())) {
                    delegated = true;
                    break;
                }
            }
            if (!delegated) {
                // Clears the trustee name and shows the participation again; the update writes it
                // back.
                link.setTrustName(null);
                link.setTrustNameFormat(null);
                link.setDisplay(Boolean.TRUE);
                commandContext.getIdentityLinkEntityManager().update(link);
            }
        }
    }
}
