/*
 * Reactivates a suspended process instance by moving its dead-letter jobs back to executable jobs.
 * execute first calls initRequiredParams, where subclasses fill processInstanceId and
 * deadLetterJobs. When dead-letter jobs exist, the instance is activated and each job is requeued;
 * with cascade set, the code also follows links to super or sub process instances and activates
 * those once their matching jobs are requeued. A "suspendCancel" operation log is then recorded.
 * With no dead-letter jobs, it runs SuspendOrActiveProcessCmd and requeues the dead-letter jobs of
 * still-open sub-process instances.
 */
package kd.bos.workflow.engine.impl.cmd.management;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.ActivateProcessInstanceCmd;
import kd.bos.workflow.engine.impl.cmd.SuspendOrActiveProcessCmd;
import kd.bos.workflow.engine.impl.cmd.job.MoveDeadLetterJobToExecutableJobCmd;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.CommandExecutor;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.engine.msg.MessageServiceUtil;

public abstract class AbstractActivateProcessInstanceCmd implements Command<Void> {

    protected Long id;
    /**
     * When true, each job's execution is followed to its super execution or into a call activity's
     * sub-process; when false, every job is simply requeued.
     */
    protected boolean cascade;
    protected Long processInstanceId;
    protected List<DeadLetterJobEntity> deadLetterJobs;

    protected Log log = LogFactory.getLog(getClass());

    public AbstractActivateProcessInstanceCmd(Long id, boolean cascade) {
        this.id = id;
        this.cascade = cascade;
    }

    @Override
    public Void execute(CommandContext commandContext) {

        ProcessEngineConfigurationImpl pf = commandContext.getProcessEngineConfiguration();
        CommandExecutor commandExecutor = pf.getCommandExecutor();

        ExecutionEntityManager executionManager = commandContext.getExecutionEntityManager();
        DeadLetterJobEntityManager deadLetterManager = commandContext.getDeadLetterJobEntityManager();
        // Must run before the branches below, which read both processInstanceId and deadLetterJobs
        // as set here.
        initRequiredParams(commandContext);

        if (deadLetterJobs != null && !deadLetterJobs.isEmpty()) {
            if (WfUtils.isNotEmpty(processInstanceId)) {
                // 激活流程实例
                commandExecutor.execute(new ActivateProcessInstanceCmd(processInstanceId));
            }

            for (DeadLetterJobEntity deadLetterJob : deadLetterJobs) {
                ExecutionEntity execution = executionManager.findById(deadLetterJob.getExecutionId());
                // A job whose execution no longer exists is still requeued rather than dropped.
                if (execution == null) {
                    log.info(String.format("execution is null! ExecutionId: %s  DeadLetterJobId: %s", deadLetterJob.getExecutionId(), deadLetterJob.getId()));
                    reExecuteJob(pf, commandExecutor, deadLetterJob);
                    continue;
                }

                // 不是递归操作,重置作业
                if (!cascade) {
                    reExecuteJob(pf, commandExecutor, deadLetterJob);
                    continue;
                }

                // 子流程递归处理
                if (WfUtils.isNotEmpty(execution.getSuperExecutionId())) {
                    reExecuteJob(pf, commandExecutor, deadLetterJob);
                    ExecutionEntity superExecution = execution.getSuperExecution();
                    Long procInstId = superExecution.getProcessInstanceId();
                    Long executionId = superExecution.getId();
                    activiteProcess(commandContext, procInstId, executionId);
                    continue;
                }

                // The execution waits on a call activity. If a sub-process instance exists, its
                // jobs are requeued and it is activated instead of this job being requeued. In
                // both branches this dead-letter job is then deleted.
                if (execution.getCurrentFlowElement() instanceof CallActivity) {
                    ExecutionEntity subProcessInstance = executionManager.findSubProcessInstanceBySuperExecutionId(execution.getId());
                    if (subProcessInstance == null) {
                        reExecuteJob(pf, commandExecutor, deadLetterJob);
                    } else {
                        activiteProcess(commandContext, subProcessInstance.getProcessInstanceId(), null);
                    }
                    deadLetterManager.delete(deadLetterJob);
                    continue;
                }

                reExecuteJob(pf, commandExecutor, deadLetterJob);
            }

            // 记录日志
            OperationLogEntity operationLog = new OperationLogEntityImpl();
            WfOperationLogUtil.recordOperationLogByIdAndType(commandContext, operationLog, processInstanceId, "suspendCancel");
            return null;
        }

        // 只有在没有死信Job时，才查询子流程
        if (WfUtils.isNotEmpty(processInstanceId)) {
            // Runs SuspendOrActiveProcessCmd with false before requeuing the dead-letter jobs of
            // open sub-processes.
            commandExecutor.execute(new SuspendOrActiveProcessCmd(processInstanceId, false));

            this.reExecuteSubProcessDeadLetterJob(commandContext);
        }

        return null;
    }

    /**
     * 重新执行当前流程实例下子流程的作业
     *
     * @param commandContext 上下文
     */
    private void reExecuteSubProcessDeadLetterJob(CommandContext commandContext) {
        HistoricProcessInstanceEntityManager procInstEntityManager = commandContext.getHistoricProcessInstanceEntityManager();

        // 查询当前流程实例的子流程
        EntityQueryBuilder<HistoricProcessInstanceEntity> queryBuilder = procInstEntityManager.createQueryBuilder();
        queryBuilder.setSelectFields("id");
        // Selects only child instances of this process with no end time, loading just their ids.
        queryBuilder.addFilter("superProcessInstanceId", processInstanceId)
                .addFilter("endTime", "is null", null);
        List<HistoricProcessInstanceEntity> subProcInsts = procInstEntityManager.findByQueryBuilder(queryBuilder);

        if (subProcInsts != null && !subProcInsts.isEmpty()) {

            List<Long> procInstIds = new ArrayList<>(subProcInsts.size());
            for (HistoricProcessInstanceEntity subProcInst : subProcInsts) {
                procInstIds.add(subProcInst.getId());
            }

            // A single IN filter fetches the dead-letter jobs of all those sub-processes in one
            // query.
            QFilter[] filters = new QFilter[]{new QFilter("processInstanceId", "in", procInstIds)};

            List<DeadLetterJobEntity> subDeadLetterJobs = commandContext.getDeadLetterJobEntityManager().findByQueryFilters(filters);

            if (subDeadLetterJobs != null && !subDeadLetterJobs.isEmpty()) {
                ProcessEngineConfigurationImpl pf = commandContext.getProcessEngineConfiguration();
                CommandExecutor commandExecutor = pf.getCommandExecutor();

                for (DeadLetterJobEntity deadLetterJob : subDeadLetterJobs) {
                    reExecuteJob(pf, commandExecutor, deadLetterJob);
                }

            }
        }
    }

    private void reExecuteJob(ProcessEngineConfigurationImpl pf, CommandExecutor commandExecutor, DeadLetterJobEntity deadLetterJob) {
        // The retry count is derived by MessageServiceUtil from the job and the engine's
        // configured async executor retry count.
        int retries = MessageServiceUtil.getJobEntityRestries(deadLetterJob, null, pf.getAsyncExecutorNumberOfRetries());
        commandExecutor.execute(new MoveDeadLetterJobToExecutableJobCmd(deadLetterJob.getId(), retries));
    }

    private void activiteProcess(CommandContext commandContext, Long procInstId, Long executionId) {
        ProcessEngineConfigurationImpl pf = commandContext.getProcessEngineConfiguration();
        CommandExecutor commandExecutor = pf.getCommandExecutor();

        List<DeadLetterJobEntity> jobs = getDeadLetterJobsByProcInstId(commandContext, procInstId);

        // expected counts every dead-letter job of the instance, while actual counts only those
        // requeued. When executionId filters some out, the counts differ and the instance is not
        // activated. Example: 3 jobs with 2 on other executions gives actual 1 and expected 3, so
        // there is no activation. With no jobs, both are 0 and the instance is activated.
        int actual = 0;
        int expected = 0;

        if (jobs != null && !jobs.isEmpty()) {
            expected = jobs.size();
            for (DeadLetterJobEntity job : jobs) {
                if (executionId != null && !executionId.equals(job.getExecutionId())) {
                    continue;
                }
                reExecuteJob(pf, commandExecutor, job);
                actual++;
            }
        }

        if (actual == expected) {
            commandExecutor.execute(new ActivateProcessInstanceCmd(procInstId));
        }
    }

    /**
     * Protected so that subclasses can change how an instance's dead-letter jobs are found;
     * activiteProcess relies on it.
     */
    protected List<DeadLetterJobEntity> getDeadLetterJobsByProcInstId(CommandContext commandContext, Long processInstanceId) {
        return commandContext.getDeadLetterJobEntityManager().findJobsByProcessInstanceId(processInstanceId);
    }

    protected abstract void initRequiredParams(CommandContext commandContext);

    public void setProcessInstanceId(Long processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    public void setDeadLetterJobs(List<DeadLetterJobEntity> deadLetterJobs) {
        this.deadLetterJobs = deadLetterJobs;
    }

}
