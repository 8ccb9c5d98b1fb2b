/*
 * Counts delegate task rows in the historic task instance manager for a SQL filter and parameter
 * list supplied by the caller, in the same form GetDelegateTaskDataCmd takes for its paged fetch.
 */
package kd.bos.workflow.engine.impl.cmd.task.delegatesetting;

import java.io.Serializable;
import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class GetDelegateTaskDataCountCmd implements Command<Long>, Serializable {
    private static final long serialVersionUID = 4824230738572502621L;
    private String filterSql;
    /**
     * Bound to the placeholders in filterSql in list order.
     */
    private List<Object> params;

    public GetDelegateTaskDataCountCmd(String filterSql, List<Object> params) {
        this.filterSql = filterSql;
        this.params = params;
    }

    @Override
    public Long execute(CommandContext commandContext) {
        return commandContext.getHistoricTaskInstanceEntityManager().getDelegateTasksDataCount(filterSql, params);
    }
}
