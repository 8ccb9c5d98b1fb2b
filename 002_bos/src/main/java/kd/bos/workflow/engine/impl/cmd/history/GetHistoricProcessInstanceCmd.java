/*
 * Loads the historic process instance with the given id through the historic process instance
 * manager and returns it.
 */
package kd.bos.workflow.engine.impl.cmd.history;

import java.io.Serializable;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;

/**
 * The historic record of a process instance.
 */
public class GetHistoricProcessInstanceCmd implements Command<HistoricProcessInstanceEntity>, Serializable {

    private static final long serialVersionUID = 1L;
    private Long processInstanceId;

    public GetHistoricProcessInstanceCmd(Long processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    @Override
    public HistoricProcessInstanceEntity execute(CommandContext commandContext) {
        // There is no null check, so whatever findById gives for an unknown id reaches the caller
        // unchanged.
        return commandContext.getHistoricProcessInstanceEntityManager().findById(processInstanceId);
    }
}
