package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;

/**
 * The identity links of one user on one task with the given type (for example "coordinate").
 * Without a task id or user id the result is empty.
 */
public class GetIdentityLinkEntitiesByTaskIdUserIdTypeCmd implements Command<List<IdentityLinkEntity>>, Serializable {

    private static final long serialVersionUID = 1L;

    private final Long taskId;
    private final Long userId;
    private final String type;

    public GetIdentityLinkEntitiesByTaskIdUserIdTypeCmd(Long taskId, Long userId, String type) {
        this.taskId = taskId;
        this.userId = userId;
        this.type = type;
    }

    @Override
    public List<IdentityLinkEntity> execute(CommandContext commandContext) {
        if (taskId == null || userId == null) {
            return new ArrayList<>(0);
        }
        List<IdentityLinkEntity> links = commandContext.getIdentityLinkEntityManager()
                .findIdentityLinkByTaskUserAndType(taskId, userId, type);
        return links == null ? new ArrayList<>(0) : links;
    }
}
