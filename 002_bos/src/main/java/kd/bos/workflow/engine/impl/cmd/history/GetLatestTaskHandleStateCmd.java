/*
 * Finds the handle state of the newest historic task of one node in one process instance. It
 * queries historic tasks sorted by creation date, newest first.
 */
package kd.bos.workflow.engine.impl.cmd.history;

import java.io.Serializable;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntityManager;

/**
 * How the latest task of a node in a process instance was handled; null when it has none.
 */
public class GetLatestTaskHandleStateCmd implements Command<String>, Serializable {

    private static final long serialVersionUID = 1L;
    private Long procInstId;
    private String activityId;

    public GetLatestTaskHandleStateCmd(Long procInstId, String activityId) {
        this.procInstId = procInstId;
        this.activityId = activityId;
    }

    @Override
    public String execute(CommandContext commandContext) {
        // The node's activity id is matched against the task definition key, so only tasks created
        // for that node count.
        QFilter[] filters = new QFilter[] { new QFilter("processInstanceId", "=", procInstId),
                new QFilter("taskDefinitionKey", "=", activityId) };
        HistoricTaskInstanceEntityManager manager = commandContext.getHistoricTaskInstanceEntityManager();
        // Sorted by "createDate desc", so index 0 is the newest task; for tasks created at 9:00
        // and 10:00, the 10:00 task's state is returned.
        List<HistoricTaskInstanceEntity> tasks = manager.findByQueryFilters(filters, manager.getSelectFields(), "createDate desc");
        return tasks == null || tasks.isEmpty() ? null : tasks.get(0).getHandleState();
    }
}
