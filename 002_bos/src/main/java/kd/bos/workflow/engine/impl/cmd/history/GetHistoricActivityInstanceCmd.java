/*
 * Returns a process instance's historic activities and picks the manager query by whether an
 * activity id was given.
 */
package kd.bos.workflow.engine.impl.cmd.history;

import java.io.Serializable;
import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;

/**
 * The activities a process instance passed, all or those of one node.
 */
public class GetHistoricActivityInstanceCmd implements Command<List<HistoricActivityInstanceEntity>>, Serializable {

    private static final long serialVersionUID = 1L;
    private Long processInstanceId;
    /**
     * Null, as the one-argument constructor leaves it, means every activity of the instance.
     */
    private String activityId;

    public GetHistoricActivityInstanceCmd(Long processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    public GetHistoricActivityInstanceCmd(Long processInstanceId, String activityId) {
        this.processInstanceId = processInstanceId;
        this.activityId = activityId;
    }

    @Override
    public List<HistoricActivityInstanceEntity> execute(CommandContext commandContext) {
        // Only null is tested here, so an empty activity id still goes to findByActivityId.
        if (activityId == null) {
            return commandContext.getHistoricActivityInstanceEntityManager().findByProcessInstanceId(processInstanceId);
        }
        // With an activity id, only that node's activities within the instance are returned.
        return commandContext.getHistoricActivityInstanceEntityManager().findByActivityId(processInstanceId, activityId);
    }
}
