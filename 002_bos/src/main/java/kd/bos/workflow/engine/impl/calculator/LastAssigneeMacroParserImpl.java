/*
 * Finds who last finished a task in the execution's process instance. It queries that instance's
 * historic tasks newest end time first, and the first finished task with a positive assignee id
 * gives the result, returned as the id's text.
 */
package kd.bos.workflow.engine.impl.calculator;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * The "lastAssignee" macro: who handled the process instance's latest finished task, as text;
 * "" when nobody has handled a task yet.
 */
public class LastAssigneeMacroParserImpl extends DefaultMacroParserImpl {

    public LastAssigneeMacroParserImpl(String macro) {
        super(macro);
    }

    @Override
    public Object parseMacro(ExecutionEntity execution) {
        HistoricTaskInstanceEntityManager manager = Context.getCommandContext().getHistoricTaskInstanceEntityManager();
        // The "endTime desc" sort makes the first qualifying task in the loop the most recently
        // finished one.
        List<HistoricTaskInstanceEntity> tasks = manager.findByQueryFilters(
                new QFilter[] { new QFilter("processInstanceId", "=", execution.getProcessInstanceId()) },
                manager.getSelectFields(), "endTime desc");
        if (tasks != null) {
            for (HistoricTaskInstanceEntity task : tasks) {
                // Tasks without an end time are skipped, as are tasks with a null, zero or
                // negative assignee id.
                if (task.getEndTime() != null && task.getAssigneeId() != null && task.getAssigneeId() > 0) {
                    return String.valueOf(task.getAssigneeId());
                }
            }
        }
        // A null query result, an empty one, or one with no qualifying task all end here.
        return "";
    }
}
