package kd.bos.workflow.engine.impl.bpmn.behavior;

import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.cmd.precomputation.PreComputorHelper;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.task.TaskUtils;

/**
 * Approval (audit) node: after the task is created, when the process approves the same person
 * automatically, a starter who is the approver, or an approver who already approved earlier in the
 * instance, approves at once; otherwise the task waits for a person: to-do, auto coordinators,
 * audit points, auto circulation and precomputation are prepared.
 */
public class AuditTaskActivityBehavior extends UserTaskActivityBehavior {

    private static final long serialVersionUID = 1L;

    protected AuditTask auditTask;

    public AuditTaskActivityBehavior(AuditTask auditTask) {
        super(auditTask);
        this.auditTask = auditTask;
    }

    @Override
    public void execute(DelegateExecution execution) {
        // The task is created here first, and the checks below read it back through
        // getCurrentTask.
        super.execute(execution);
        // Joint-audit (Yunzhijia) tasks do this per split task in their own behaviour.
        if (auditTask instanceof YunzhijiaTask) {
            return;
        }
        ExecutionEntity executionEntity = (ExecutionEntity)execution;
        TaskEntity task = executionEntity.getCurrentTask();
        // No task, or one already deleted, means nothing more is prepared.
        if (task == null || WfUtils.isEmpty(task.getId()) || task.isDeleted()) {
            return;
        }
        CommandContext commandContext = Context.getCommandContext();
        TaskHelper taskHelper = Context.getProcessEngineConfiguration().getTaskHelper();
        boolean manualProcessing;
        // Starter-equals-approver takes precedence, so the same-approver rule is not checked in
        // that case.
        if (taskHelper.isStarterSameAsAuditor(task)) {
            DecisionOption option = WfUtils.getDefaultDecision(auditTask);
            taskHelper.doAutoAudit(executionEntity, option, task.getStarterId(), null);
            manualProcessing = false;
        } else {
            manualProcessing = doSamePartiRule(execution, task);
        }
        // An automatically approved task gets no to-do, jobs, audit point, precomputation or batch
        // operation.
        if (!manualProcessing) {
            return;
        }
        List<Long> autoCoordinatorIds = TaskBehaviorUtil.calcAutoCoordinatorIds(commandContext, executionEntity, task, auditTask);
        planToDoJob(commandContext, task.getId(), execution);
        TaskBehaviorUtil.calculateAuditPoint(execution, auditTask);
        // In testing mode circulation, coordination and precomputation are skipped. To-do, audit
        // point and batch operation still run.
        if (!WfUtils.isTesting()) {
            planAutoCirculateJob(commandContext, execution, task.getId(), "start");
            doAutoCoordinate(commandContext, executionEntity, auditTask, task.getId(), autoCoordinatorIds);
            PreComputorHelper.doPreComputorFromActivityBehavior(execution.getProcessInstanceId(), "through", auditTask, task);
        }
        TaskUtils.calcBatchOp(commandContext, executionEntity, task, auditTask);
    }

    /**
     * Same-approver rule: when the process approves the same person automatically and the task's
     * only participant already approved earlier in this instance, the task is approved at once with
     * that earlier opinion.
     *
     * @return true when the task still needs a person
     */
    protected boolean doSamePartiRule(DelegateExecution execution, TaskEntity task) {
        kd.bos.workflow.bpmn.model.Process process =
            ProcessDefinitionUtil.getProcess(execution.getProcessDefinitionId(), execution.getProcessInstanceId());
        // A null setting counts as off.
        if (process == null || !Boolean.TRUE.equals(process.getAutoAuditWhenSamePerson())) {
            return true;
        }
        List<IdentityLinkEntity> links = task.getIdentityLinks();
        // The rule applies only with exactly one participant. With none or several, the task waits
        // for a person.
        if (links == null || links.size() != 1) {
            return true;
        }
        Long participantId = links.get(0).getUserId();
        CommandContext commandContext = Context.getCommandContext();
        // Approvals by that participant in this instance, newest first. Only message and
        // resultNumber are loaded.
        List<CommentEntity> comments = commandContext.getCommentEntityManager().findByQueryFilters(new QFilter[] {
            new QFilter("processInstanceId", "=", task.getProcessInstanceId()),
            new QFilter("decisionType", "=", "approve"), new QFilter("userId", "=", participantId)},
            "message,resultNumber", "time DESC ");
        if (comments == null || comments.isEmpty()) {
            return true;
        }
        // The newest approval's message is reused as the opinion.
        ILocaleString message = comments.get(0).getCommentMessage();
        // The decision is always the node's default one, not the earlier result.
        DecisionOption option = WfUtils.getDefaultDecision(auditTask);
        Context.getProcessEngineConfiguration().getTaskHelper().doAutoAudit((ExecutionEntity)execution, option,
            participantId, message);
        return false;
    }

    /** Sends the task to the auto coordinators in a job. */
    protected void doAutoCoordinate(CommandContext commandContext, ExecutionEntity execution, AuditTask auditTask,
        Long taskId, List<Long> autoCoordinatorIds) {
        // No coordinators or no coordinate model means no job.
        if (autoCoordinatorIds == null || autoCoordinatorIds.isEmpty() || auditTask.getAutoCoordinateModel() == null) {
            return;
        }
        JobEntity job = commandContext.getJobManager().createAutoCoordinateJob(execution, taskId, autoCoordinatorIds);
        commandContext.getJobManager().scheduleAsyncJob(job);
    }

    /** Whether a to-do may be created when the approver is the same as before; yes by default. */
    protected boolean canCreateTodoWhenSameAuditor(CommandContext commandContext, DelegateExecution execution,
        TaskEntity task) {
        // A hook for subclasses. Returning false blocks the to-do even when the base check allows
        // it.
        return true;
    }

    @Override
    protected boolean canCreateTodo(CommandContext commandContext, String taskId, DelegateExecution execution) {
        if (!super.canCreateTodo(commandContext, taskId, execution)) {
            return false;
        }
        TaskEntity task = ((ExecutionEntity)execution).getCurrentTask();
        // An execution without a current task passes on the base check alone.
        return task == null || canCreateTodoWhenSameAuditor(commandContext, execution, task);
    }

    public AuditTask getAuditTask() {
        return auditTask;
    }
}
