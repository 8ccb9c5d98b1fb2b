/*
 * Queries historic activities by task id and returns the first match, or null when the query gives
 * null or an empty list.
 */
package kd.bos.workflow.engine.impl.cmd.history;

import java.io.Serializable;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;

/**
 * The activity a task belongs to; null when the task has none.
 */
public class GetHistoricActivityInstanceByTaskCmd implements Command<HistoricActivityInstanceEntity>, Serializable {

    private static final long serialVersionUID = 1L;
    private Long taskId;

    public GetHistoricActivityInstanceByTaskCmd(Long taskId) {
        this.taskId = taskId;
    }

    @Override
    public HistoricActivityInstanceEntity execute(CommandContext commandContext) {
        List<HistoricActivityInstanceEntity> list = commandContext.getHistoricActivityInstanceEntityManager()
                .findByQueryFilters(new QFilter[] { new QFilter("taskId", "=", taskId) });
        // No sort order is passed, so when several activities share the task id, the one the query
        // returns first is taken.
        return list == null || list.isEmpty() ? null : list.get(0);
    }
}
