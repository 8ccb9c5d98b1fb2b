/*
 * Delegates to the historic identity link manager's lookup by task, user and type, and keeps only
 * the first match. When several links match, which one is returned depends on the order in which
 * the manager lists them.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;

/**
 * The user's historic link of the given type to a task; null when there is none.
 */
public class GetTaskHistoricIdentityLink implements Command<HistoricIdentityLinkEntity>, Serializable {

    private static final long serialVersionUID = 1L;
    private Long taskId;
    private Long userId;
    private String linkType;

    public GetTaskHistoricIdentityLink(Long taskId, Long userId, String linkType) {
        this.taskId = taskId;
        this.userId = userId;
        this.linkType = linkType;
    }

    @Override
    public HistoricIdentityLinkEntity execute(CommandContext commandContext) {
        List<HistoricIdentityLinkEntity> links = commandContext.getHistoricIdentityLinkEntityManager()
                .findHistoricIdentityLinksByTaskUserGroupAndType(taskId, userId, linkType);
        // A null list and an empty list both become null, so callers only need to test the result
        // for null.
        return links == null || links.isEmpty() ? null : links.get(0);
    }
}
