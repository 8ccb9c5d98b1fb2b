/*
 * Fetches one page of delegate task rows from the historic task instance manager, using a SQL
 * filter, its bound parameters and an ordering supplied by the caller.
 */
package kd.bos.workflow.engine.impl.cmd.task.delegatesetting;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class GetDelegateTaskDataCmd implements Command<DynamicObjectCollection>, Serializable {
    private static final long serialVersionUID = 535008214951098788L;
    /**
     * The paging window, filter, parameter list and order clause are passed to getDelegateTasks
     * unchanged, so params must line up with the placeholders in filterSql.
     */
    private int start;
    private int limit;
    private String filterSql;
    private List<Object> params;
    private String orderBy;

    public GetDelegateTaskDataCmd(int start, int limit, String filterSql, List<Object> params, String orderBy) {
        this.start = start;
        this.limit = limit;
        this.filterSql = filterSql;
        this.params = params;
        this.orderBy = orderBy;
    }

    @Override
    public DynamicObjectCollection execute(CommandContext commandContext) {
        return commandContext.getHistoricTaskInstanceEntityManager().getDelegateTasks(start, limit, filterSql, params, orderBy);
    }
}
