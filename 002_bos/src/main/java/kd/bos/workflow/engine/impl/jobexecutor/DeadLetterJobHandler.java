/*
 * Reacts to a job that has become a dead letter through two static entry points callable
 * separately. handleDeadLetterJob runs SuspendProcessInstanceCmd inside the caller's command
 * context. recordDurationDetail inserts a duration detail for the current task of the job's
 * execution. Both tag their work with SUSPEND_TYPE, and both return silently when their input
 * cannot be resolved.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.SuspendProcessInstanceCmd;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.AbstractJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * What follows when a process job ends in the dead letters: its process instance cannot go on and
 * is suspended, and the suspension's duration starts to count for the waiting task.
 */
public final class DeadLetterJobHandler {

    private static final Log logger = LogFactory.getLog(DeadLetterJobHandler.class);

    /**
     * Passed both to the suspend command and to the duration detail insert, so changing it changes
     * both records.
     */
    public static final String SUSPEND_TYPE = "deadLetterJob";

    /**
     * No instances: the class is used only through its static methods.
     */
    private DeadLetterJobHandler() {
    }

    public static void handleDeadLetterJob(AbstractJobEntity newJobEntity, CommandContext commandContext) {
        // Any other job kind is ignored, so callers may pass every newly created job entity
        // unchecked.
        if (!(newJobEntity instanceof DeadLetterJobEntity)) {
            return;
        }
        DeadLetterJobEntity deadLetterJob = (DeadLetterJobEntity)newJobEntity;
        Long processInstanceId = deadLetterJob.getProcessInstanceId();
        // A job with no process instance id has nothing to suspend.
        if (WfUtils.isEmpty(processInstanceId)) {
            return;
        }
        ExecutionEntity processInstance = commandContext.getExecutionEntityManager().findById(processInstanceId);
        // The instance may have been deleted since the job was created; this is logged at info
        // level and no suspension follows.
        if (processInstance == null) {
            logger.info(String.format("process instance [%s] of dead letter job [%s] is gone", processInstanceId,
                deadLetterJob.getId()));
            return;
        }
        // The suspension reason is a localized prompt looked up by key DeadLetterJobHandler_1 in
        // the bos-wf-engine resource.
        ILocaleString reason = WfUtils.getPromptWordLocaleString("异步任务执行失败，流程已暂停。",
            "DeadLetterJobHandler_1", "bos-wf-engine");
        // The command's execute method is called directly instead of going through an executor, so
        // the suspension joins the caller's context and its transaction.
        new SuspendProcessInstanceCmd(processInstanceId, reason, SUSPEND_TYPE).execute(commandContext);
    }

    /** The suspension starts counting for the task waiting at the dead letter job's execution. */
    public static void recordDurationDetail(CommandContext commandContext, DeadLetterJobEntity deadLetterJob) {
        if (deadLetterJob == null || WfUtils.isEmpty(deadLetterJob.getExecutionId())) {
            return;
        }
        ExecutionEntity execution = commandContext.getExecutionEntityManager().findById(deadLetterJob.getExecutionId());
        if (execution == null) {
            return;
        }
        TaskEntity task = execution.getCurrentTask();
        // With no current task, both the task name and the task id are null. Otherwise the numeric
        // id is stored as a String.
        commandContext.getDurationDetailEntityManager().insertDurationDetail(deadLetterJob.getProcessInstanceId(),
            task == null ? null : task.getName(), task == null || task.getId() == null ? null : String.valueOf(task.getId()), SUSPEND_TYPE);
    }
}
