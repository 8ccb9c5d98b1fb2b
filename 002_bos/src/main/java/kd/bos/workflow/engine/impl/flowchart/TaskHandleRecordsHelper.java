package kd.bos.workflow.engine.impl.flowchart;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;

/**
 * The handling logs of the tasks of one approval group (the tasks created together at one node
 * visit).
 */
public class TaskHandleRecordsHelper {

    private final Long groupId;
    private List<Long> taskIds;

    public TaskHandleRecordsHelper(Long groupId) {
        this.groupId = groupId;
    }

    /** The coordinations the user handed on to someone else within the group. */
    public List<TaskHandleLogEntity> getUserCoordinateTransferRecord(Long userId) {
        List<Long> ids = getTaskIds();
        if (ids.isEmpty()) {
            return new ArrayList<>();
        }
        return Context.getCommandContext().getTaskHandleLogEntityManager().findByQueryFilters(new QFilter[] {
                new QFilter("taskid", "in", ids), new QFilter("type", "=", "transfer"),
                new QFilter("scenes", "=", "coordinateTask"), new QFilter("ownerid", "=", userId) });
    }

    private List<Long> getTaskIds() {
        if (taskIds == null) {
            taskIds = new ArrayList<>();
            for (DynamicObject task : QueryServiceHelper.query("wf_hitaskinst", "id",
                    new QFilter[] { new QFilter("groupNumber", "=", String.valueOf(groupId)) })) {
                taskIds.add(task.getLong("id"));
            }
        }
        return taskIds;
    }
}
