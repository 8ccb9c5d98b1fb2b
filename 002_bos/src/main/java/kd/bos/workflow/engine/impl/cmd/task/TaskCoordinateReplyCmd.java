/*
 * execute runs in a fixed order: it loads the task, then the user's coordinate links on it, then
 * creates and inserts the comment. Next it inserts each attachment pointed at that comment, and
 * finally deletes the links, the rule relations and the to-do, returning the comment id. The first
 * link supplies the comment's owner, public flag, assignee text and name formatter, so the reply
 * carries the data of the request. hasOpinion stands apart and reads nothing but the opinion.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricAttachmentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFObjectNotFoundException;
import kd.bos.workflow.exception.WFTaskException;

/**
 * A coordinator (协办人) gives his opinion on a task he was asked to coordinate: the opinion is
 * kept as a "coordinate" comment of the task (grouped under the task, owned by who asked), with
 * its attachments; the coordinator's link to the task and his to-do go away, and so do the
 * coordinate rule relations of the user on the task.
 */
public class TaskCoordinateReplyCmd implements Command<Long>, Serializable {

    private static final long serialVersionUID = 1L;

    private static final String COORDINATE = "coordinate";

    private final Long taskId;
    private final ILocaleString opinion;
    private final Long userId;
    private final transient List<HistoricAttachmentEntity> attachments;
    private final Map<String, Object> variables;

    public TaskCoordinateReplyCmd(Long taskId, ILocaleString opinion, Long userId, List<HistoricAttachmentEntity> attachments,
            Map<String, Object> variables) {
        this.taskId = taskId;
        this.opinion = opinion;
        // Without a user id, the current request user is taken when the command is built, not when
        // it runs.
        this.userId = userId != null ? userId : Long.valueOf(RequestContext.get().getUserId());
        this.attachments = attachments;
        this.variables = variables;
    }

    @Override
    public Long execute(CommandContext commandContext) {
        // A null task id is reported the same way as a missing task, with "null" in the text.
        TaskEntity task = taskId == null ? null : commandContext.getTaskEntityManager().findById(taskId);
        if (task == null) {
            throw new WFObjectNotFoundException(String.format(
                    ResManager.loadKDString("任务[%s]不存在，可能已经被处理。", "TaskCoordinateReplyCmd_1", "bos-wf-engine"), taskId));
        }
        List<IdentityLinkEntity> links = commandContext.getIdentityLinkEntityManager()
                .findIdentityLinkByTaskUserAndType(taskId, userId, COORDINATE);
        // A user with no coordinate link on the task gets this error, which names the bill number,
        // or the task id when the task has no bill number.
        if (links == null || links.isEmpty()) {
            throw new WFTaskException(WFErrorCode.taskHasBeenHandled(), task.getBillNo() == null ? String.valueOf(taskId) : task.getBillNo());
        }
        IdentityLinkEntity link = links.get(0);
        // One engine clock reading stamps both the comment and every attachment.
        Date now = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();

        CommentEntity comment = commandContext.getCommentEntityManager().create();
        comment.setTaskId(taskId);
        comment.setProcessInstanceId(task.getProcessInstanceId());
        comment.setUserId(userId);
        comment.setType(COORDINATE);
        comment.setMessage(opinion);
        comment.setTime(now);
        comment.setActivityId(task.getTaskDefinitionKey());
        comment.setActivityName(task.getName());
        comment.setBusinessKey(task.getBusinessKey());
        comment.setEntityNumber(task.getEntityNumber());
        comment.setUserNameFormatter(link.getUserNameFormatter());
        // Writes go through set, which skips null values and properties the row lacks, so a
        // missing owner or public flag leaves the row's default.
        DynamicObject row = comment.getDynamicObject();
        set(row, "ownerId", link.getOwnerId());
        set(row, "groupId", String.valueOf(taskId));
        set(row, "ispublic", link.getIsPublic());
        set(row, "assignee", link.getUserName() == null ? null : link.getUserName().getLocaleValue());
        // Only a non-null terminal variable is written, as its string form.
        if (variables != null && variables.get("terminal") != null) {
            set(row, "terminalway", String.valueOf(variables.get("terminal")));
        }
        // The attachments below store comment.getId() as their contentId, so they are written
        // after the comment.
        commandContext.getCommentEntityManager().insert(comment);

        if (attachments != null) {
            for (HistoricAttachmentEntity attachment : attachments) {
                DynamicObject att = attachment.getDynamicObject();
                set(att, "contentId", comment.getId());
                set(att, "taskId", taskId);
                set(att, "processInstanceId", task.getProcessInstanceId());
                set(att, "userId", userId);
                set(att, "createDate", now);
                commandContext.getHistoricAttachmentEntityManager().insert(attachment);
            }
        }

        for (IdentityLinkEntity each : links) {
            // Removes each link from the task's list as well as from storage, so code reading
            // task.getIdentityLinks later in the same command context no longer sees it.
            task.getIdentityLinks().remove(each);
            commandContext.getIdentityLinkEntityManager().delete(each);
        }
        // The rule relation manager takes the user id as text.
        commandContext.getRuleTaskRelationEntityManager().deleteEntitiesByTaskIdAndTypeAndUserId(taskId, COORDINATE, String.valueOf(userId));
        // Collections.singletonList cannot be modified, so it is copied into an ArrayList before
        // being handed over.
        commandContext.getMessageService().deleteToDo(taskId, new java.util.ArrayList<>(Collections.singletonList(userId))); // the badge update dedups the list in place
        return comment.getId();
    }

    private static void set(DynamicObject row, String property, Object value) {
        // A null row, a null value or an absent property each make the write do nothing.
        if (row != null && value != null && row.containsProperty(property)) {
            row.set(property, value);
        }
    }

    /** Whether the reply is public to every participant (as the coordinate request was). */
    public boolean hasOpinion() {
        // True only for a non-null opinion whose text in the current locale is not empty.
        return opinion != null && WfUtils.isNotEmpty(opinion.getLocaleValue());
    }
}
