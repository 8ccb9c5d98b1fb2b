/*
 * Reads straight from the historic variable manager, using a single equality filter on taskId. It
 * does not check that the task exists, and it does no caching, so an unknown id simply returns
 * what the manager gives for no match.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntity;

/**
 * The historic variables of a task.
 */
public class GetHistoricVariablesForTaskCmd implements Command<List<HistoricVariableInstanceEntity>>, Serializable {

    private static final long serialVersionUID = 1L;
    private Long taskId;

    public GetHistoricVariablesForTaskCmd(Long taskId) {
        this.taskId = taskId;
    }

    @Override
    public List<HistoricVariableInstanceEntity> execute(CommandContext commandContext) {
        return commandContext.getHistoricVariableInstanceEntityManager()
                .findByQueryFilters(new QFilter[] { new QFilter("taskId", "=", taskId) });
    }
}
