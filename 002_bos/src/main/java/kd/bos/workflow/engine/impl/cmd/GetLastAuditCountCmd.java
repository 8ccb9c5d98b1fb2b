/*
 * Runs GetLastAuditParticipantsCmd in the same command context and returns the size of its list.
 * The count is therefore of distinct users, and it is zero when no round or no comment is found.
 * The three-argument constructor passes a null parent task, which selects the node's latest round.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * How many voted in the latest round of a voting (Yunzhijia) node, optionally only with the given
 * kind of decision.
 */
public class GetLastAuditCountCmd implements Command<Integer>, Serializable {

    private static final long serialVersionUID = 1L;
    private Long processInstanceId;
    private String activityId;
    private String auditType;
    private String parentTaskId;

    public GetLastAuditCountCmd(Long processInstanceId, String activityId, String auditType) {
        this(processInstanceId, activityId, auditType, null);
    }

    public GetLastAuditCountCmd(Long processInstanceId, String activityId, String auditType, String parentTaskId) {
        this.processInstanceId = processInstanceId;
        this.activityId = activityId;
        this.auditType = auditType;
        this.parentTaskId = parentTaskId;
    }

    @Override
    public Integer execute(CommandContext commandContext) {
        // A user with several comments in the round is counted once, because the participant list
        // is de-duplicated.
        return new GetLastAuditParticipantsCmd(processInstanceId, activityId, auditType, parentTaskId).execute(commandContext).size();
    }
}
