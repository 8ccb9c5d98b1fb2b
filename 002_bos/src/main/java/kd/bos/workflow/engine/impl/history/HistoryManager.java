package kd.bos.workflow.engine.impl.history;

import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;

import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.FeedbackEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * Writes the history of the runtime: activity instances as executions enter and leave nodes,
 * task history as tasks are created, assigned and ended, and the end of process instances.
 */
public interface HistoryManager {

    boolean isHistoryEnabled();

    boolean isHistoryLevelAtLeast(HistoryLevel level);

    /** A new activity instance for the execution's current element; it becomes current. */
    HistoricActivityInstanceEntity createHistoricActivityInstanceEntity(ExecutionEntity execution);

    /**
     * Start makes the instance that the execution points to; end closes that same instance. So end
     * must follow start on the same execution.
     */
    void recordActivityStart(ExecutionEntity execution);

    void recordActivityEnd(ExecutionEntity execution, String deleteReason);

    /**
     * Sets the type on the execution's current activity instance. A non-null reason replaces its
     * delete reason.
     */
    void recordActivityExecutionType(ExecutionEntity execution, String executionType, String reason);

    /** The historic process instance of a process instance just started (same id). */
    void recordProcessInstanceStart(ExecutionEntity processInstance);

    void recordProcessInstanceEnd(ExecutionEntity processInstance, String deleteReason, String activityId);

    void recordTaskCreated(TaskEntity task, ExecutionEntity execution);

    void recordTaskId(TaskEntity task);

    void recordTaskAssignment(TaskEntity task);

    void recordTaskAssigneeChange(Long taskId, Long assigneeId, ILocaleString assigneeName);

    void recordTaskOwnerChange(Long taskId, Long ownerId, String ownerName);

    /**
     * The task row is found by id; with no row there is nothing to change.
     */
    void recordTaskEnd(Long taskId, String deleteReason);

    void recordTaskExecutionTypeChange(Long taskId, String executionType);

    void recordTaskExecutionIdChange(Long taskId, Long executionId);

    void recordTaskParentTaskIdChange(Long taskId, Long parentTaskId);

    /**
     * One participant link per user, each naming the owner the user acts for.
     */
    void recordTaskParticipant(Long taskId, Long ownerId, List<Long> participantIds);

    void recordFeedbackEntityCreated(FeedbackEntity feedback);

    void recordFeedbackEntityDelete(Long feedbackId);

    /** Keeps the last value of a runtime variable as its historic variable (same id). */
    void recordVariableUpdate(VariableInstanceEntity variable);
}
