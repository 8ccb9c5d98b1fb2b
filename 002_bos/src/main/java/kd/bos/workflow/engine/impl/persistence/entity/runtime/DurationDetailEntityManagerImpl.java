/*
 * Stores and sums the suspension records of process instances and tasks. insertDurationDetail
 * opens a manual record with only a start time, and the queries tell open records, whose
 * undoSuspendTime is null, from closed ones. Every summing method measures a record through
 * duration, which prefers a stored positive suspendDuration and otherwise takes the time between
 * start and end.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

public class DurationDetailEntityManagerImpl extends AbstractEntityManager<DurationDetailEntity> implements DurationDetailEntityManager {

    /**
     * Property names shared by the query filters below.
     */
    private static final String PROC_INST_ID = "processInstanceId";
    private static final String TASK_ID = "taskId";
    private static final String UNDO_SUSPEND_TIME = "undoSuspendTime";

    public DurationDetailEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public String getEntityName() {
        return "wf_durationdetail";
    }

    @Override
    public Class<? extends DurationDetailEntity> getManagedEntityClass() {
        return DurationDetailEntityImpl.class;
    }

    /** 手工挂起时记下一条明细，挂起时间为当前时间，待撤销挂起时补上结束 */
    @Override
    public void insertDurationDetail(Long processInstanceId, ILocaleString taskName, String taskId, String activityType) {
        DurationDetailEntity detail = create();
        detail.setProcessInstanceId(processInstanceId);
        detail.setTaskName(taskName);
        // A blank taskId stores 0 and skips the task lookup; a taskId whose task is not found
        // leaves the activity id null.
        detail.setTaskId(WfUtils.isEmpty(taskId) ? 0L : Long.valueOf(taskId));
        TaskEntity task = WfUtils.isEmpty(taskId) ? null : getTaskEntityManager().findById(Long.valueOf(taskId));
        detail.setActivityId(task == null ? null : task.getTaskDefinitionKey());
        detail.setActivityType(activityType);
        detail.setType(SuspendType.MANUALSUSPEND.getCode());
        // The undo time is left unset, and the open-record queries below filter on exactly that.
        detail.setSuspendTime(new Date());
        insert(detail);
    }

    @Override
    public List<DurationDetailEntity> getDurationDetailsByProcessInstanceId(Long processInstanceId) {
        // Each of these lookups returns the records ordered by suspendTime.
        return findByQueryFilters(new QFilter[] { new QFilter(PROC_INST_ID, "=", processInstanceId) }, getSelectFields(), "suspendTime");
    }

    @Override
    public List<DurationDetailEntity> getDurationDetailsByTaskId(Long taskId) {
        return findByQueryFilters(new QFilter[] { new QFilter(TASK_ID, "=", taskId) }, getSelectFields(), "suspendTime");
    }

    @Override
    public List<DurationDetailEntity> getDurationDetailByProcInstIdAndActId(Long processInstanceId, String activityId) {
        return findByQueryFilters(new QFilter[] { new QFilter(PROC_INST_ID, "=", processInstanceId),
                new QFilter("activityId", "=", activityId) }, getSelectFields(), "suspendTime");
    }

    /** 已撤销的挂起的时长之和 */
    private long sumClosed(QFilter filter) {
        long sum = 0L;
        // Only records with an undo time count here; open ones are summed by
        // getSuspendDurationForSuspendedByProcInstId.
        for (DurationDetailEntity d : findByQueryFilters(new QFilter[] { filter, new QFilter(UNDO_SUSPEND_TIME, "is not null", null) })) {
            sum += duration(d);
        }
        return sum;
    }

    private static long duration(DurationDetailEntity d) {
        // A positive stored duration wins over the timestamps; zero or null falls through to them.
        if (d.getSuspendDuration() != null && d.getSuspendDuration() > 0) {
            return d.getSuspendDuration();
        }
        // Example: a record suspended at 10:00:00 and undone at 10:05:00 with no stored duration
        // gives 300000 milliseconds. An open record runs to now, and an end before the start or a
        // missing start gives 0.
        Date end = d.getUndoSuspendTime() == null ? new Date() : d.getUndoSuspendTime();
        return d.getSuspendTime() == null ? 0L : Math.max(0L, end.getTime() - d.getSuspendTime().getTime());
    }

    @Override
    public long getSuspendDurationForUndoSuspendedByProcInstId(Long processInstanceId) {
        return sumClosed(new QFilter(PROC_INST_ID, "=", processInstanceId));
    }

    /** 尚在挂起中的时长（到当前时间）之和 */
    @Override
    public long getSuspendDurationForSuspendedByProcInstId(Long processInstanceId) {
        // These records have no undo time, so duration measures each one up to the current time
        // unless it carries a positive stored duration.
        long sum = 0L;
        for (DurationDetailEntity d : findByQueryFilters(new QFilter[] { new QFilter(PROC_INST_ID, "=", processInstanceId),
                new QFilter(UNDO_SUSPEND_TIME, "is null", null) })) {
            sum += duration(d);
        }
        return sum;
    }

    @Override
    public long getSuspendDurationForUndoSuspendedByTaskId(Long taskId) {
        return sumClosed(new QFilter(TASK_ID, "=", taskId));
    }

    @Override
    public Long getSuspendDurationForUndoSuspendedByActivityInstId(Long activityInstanceId) {
        // The long sum is boxed, so this never returns null and gives zero when nothing matches.
        return sumClosed(new QFilter("activityInstanceId", "=", activityInstanceId));
    }

    @Override
    public Long getManualSuspendDurationsCountByTaskId(Long taskId) {
        // Counts the task's manual records, whether still open or already undone.
        return countByFilter("id", new QFilter[] { new QFilter(TASK_ID, "=", taskId),
                new QFilter("type", "=", SuspendType.MANUALSUSPEND.getCode()) }, false);
    }

    /** 尚在手工挂起中的节点：节点id到任务id */
    @Override
    public Map<String, String> getManualHangUpNodeIdsByProcInstId(Long processInstanceId) {
        Map<String, String> result = new HashMap<>();
        for (DurationDetailEntity d : findByQueryFilters(new QFilter[] { new QFilter(PROC_INST_ID, "=", processInstanceId),
                new QFilter("type", "=", SuspendType.MANUALSUSPEND.getCode()), new QFilter(UNDO_SUSPEND_TIME, "is null", null) })) {
            // Records without an activity id are skipped. When two open records share one
            // activity, the later one in the result overwrites the earlier. Records made without a
            // task give the value "0".
            if (WfUtils.isNotEmpty(d.getActivityId())) {
                result.put(d.getActivityId(), String.valueOf(d.getTaskId()));
            }
        }
        return result;
    }
}
