/*
 * Fetches one page of delegated task-center tasks, choosing the source the same way as
 * GetTaskCenterDelegateCountCmd. The QFilter constructor leads to handled tasks from the historic
 * task instance manager, and the SQL constructor leads to one user's to-handle tasks from the task
 * entity manager. Both pass the same start, limit and orderBy, and a type that does not match the
 * constructor yields null.
 */
package kd.bos.workflow.engine.impl.cmd.task.delegatesetting;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class GetTaskCenterDelegateDataCmd implements Command<DynamicObjectCollection>, Serializable {
    private static final long serialVersionUID = -1310140362727003415L;
    private int start;
    private int limit;
    private String userId;
    private String type;
    private String filterSql;
    /**
     * Marked transient, so this list is not written when the command is serialized.
     */
    private transient List<Object> params;
    private List<QFilter> qFilters;
    private String orderBy;

    public GetTaskCenterDelegateDataCmd(int start, int limit, String userId, String type, String filterSql, List<Object> params, String orderBy) {
        this.start = start;
        this.limit = limit;
        this.userId = userId;
        this.type = type;
        this.filterSql = filterSql;
        this.params = params;
        this.orderBy = orderBy;
    }

    public GetTaskCenterDelegateDataCmd(int start, int limit, String type, List<QFilter> qFilters, String orderBy) {
        this.start = start;
        this.limit = limit;
        this.type = type;
        this.qFilters = qFilters;
        this.orderBy = orderBy;
    }

    @Override
    public DynamicObjectCollection execute(CommandContext commandContext) {
        // The presence of qFilters decides the branch: type "handled" built through the SQL
        // constructor, or "toHandle" built with filters, returns null.
        if (qFilters != null) {
            if ("handled".equals(type)) {
                return commandContext.getHistoricTaskInstanceEntityManager().getDelegateHandledTask(start, limit, qFilters, orderBy);
            }
        } else {
            if ("toHandle".equals(type)) {
                return commandContext.getTaskEntityManager().getDelegateToHandleTask(userId, start, limit, filterSql, params, orderBy);
            }
        }
        return null;
    }
}
