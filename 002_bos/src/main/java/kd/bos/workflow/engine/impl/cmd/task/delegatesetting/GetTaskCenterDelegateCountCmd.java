/*
 * Counts delegated task-center tasks from a source chosen by the constructor used: the QFilter
 * form counts handled tasks through the historic task instance manager, and the SQL form counts
 * one user's to-handle tasks through the task entity manager. A type that does not match the form
 * returns null.
 */
package kd.bos.workflow.engine.impl.cmd.task.delegatesetting;

import java.io.Serializable;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class GetTaskCenterDelegateCountCmd implements Command<Integer>, Serializable {
    private static final long serialVersionUID = 6347620264756089090L;
    private String userId;
    private String type;
    private String filterSql;
    /**
     * Marked transient, so this list is not written when the command is serialized.
     */
    private transient List<Object> params;
    private List<QFilter> qFilters;

    public GetTaskCenterDelegateCountCmd(String userId, String type, String filterSql, List<Object> params) {
        this.userId = userId;
        this.type = type;
        this.filterSql = filterSql;
        this.params = params;
    }

    public GetTaskCenterDelegateCountCmd(String type, List<QFilter> qFilters) {
        this.type = type;
        this.qFilters = qFilters;
    }

    @Override
    public Integer execute(CommandContext commandContext) {
        // Whether qFilters is present, not type alone, picks the branch: type "toHandle" with a
        // non-null qFilters list falls through to null.
        if (qFilters != null) {
            if ("handled".equals(type)) {
                return commandContext.getHistoricTaskInstanceEntityManager().getDelegateHandledTaskCount(qFilters);
            }
        } else {
            if ("toHandle".equals(type)) {
                return commandContext.getTaskEntityManager().getDelegateToHandleTaskCount(userId, filterSql, params);
            }
        }
        return null;
    }
}
