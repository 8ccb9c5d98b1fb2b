package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * After a transfer, a user who now takes part in the task keeps a single link to it:
 * <ul>
 * <li>a second participant link of the same user is removed (runtime and history);</li>
 * <li>a coordinate link of the user on the task is removed with its coordinate rule relations,
 * since the user now handles the task himself.</li>
 * </ul>
 * Links of users not in participantIds are left alone.
 */
public class TaskTransferDealWithSameUserCmd implements Command<Void>, Serializable {

    private static final long serialVersionUID = 1L;

    private static final String PARTICIPANT = "participant";
    private static final String COORDINATE = "coordinate";

    private final Long taskId;
    private final List<Long> participantIds;

    public TaskTransferDealWithSameUserCmd(Long taskId, List<Long> participantIds) {
        this.taskId = taskId;
        this.participantIds = participantIds;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // With no task or no users there is nothing to do. A null or empty list is not an error.
        if (taskId == null || participantIds == null || participantIds.isEmpty()) {
            return null;
        }
        IdentityLinkEntityManager linkManager = commandContext.getIdentityLinkEntityManager();
        List<IdentityLinkEntity> links = linkManager.findIdentityLinksByTaskId(taskId);
        if (links == null || links.isEmpty()) {
            return null;
        }
        // The task may be null; remove() then deletes only the stored links.
        TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
        Set<Long> seenParticipants = new HashSet<>();
        for (IdentityLinkEntity link : links) {
            Long userId = link.getUserId();
            if (userId == null || !participantIds.contains(userId)) {
                continue;
            }
            if (PARTICIPANT.equals(link.getType())) {
                // The first participant link of each user, in list order, is kept and later ones
                // are removed. For example, user 7 with links A and B keeps A and loses B.
                if (seenParticipants.add(userId)) {
                    continue;
                }
                remove(commandContext, task, link);
            } else if (COORDINATE.equals(link.getType())) {
                remove(commandContext, task, link);
                // Rule relations are keyed by the user id as text and are removed once for each
                // coordinate link.
                commandContext.getRuleTaskRelationEntityManager().deleteEntitiesByTaskIdAndTypeAndUserId(taskId, COORDINATE,
                        userId.toString());
            }
        }
        return null;
    }

    private void remove(CommandContext commandContext, TaskEntity task, IdentityLinkEntity link) {
        if (task != null) {
            task.getIdentityLinks().remove(link);
        }
        commandContext.getIdentityLinkEntityManager().delete(link);
        commandContext.getHistoricIdentityLinkEntityManager().delete(link.getId());
    }
}
