/*
 * Re-executes a batch of failed jobs by id and reports how many succeeded and how many failed. For
 * each job found, handleFailedJob re-runs it, deletes the failed-job record and writes an
 * operation log. Any exception is turned into a reason string. Ids with no failed-job record are
 * skipped and counted in neither total.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.job.HandleFailedJobResult;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.FailedJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.FailedJobEntityManager;
import kd.bos.workflow.engine.impl.util.ToDoJobUtil;

public class HandleFailedJobsCmd implements Command<HandleFailedJobResult> {
    private List<Long> jobIds;
    private Log log = LogFactory.getLog(this.getClass());

    public HandleFailedJobsCmd(List<Long> jobIds) {
        this.jobIds = jobIds;
    }

    @Override
    public HandleFailedJobResult execute(final CommandContext commandContext) {
        HandleFailedJobResult ret = new HandleFailedJobResult();
        FailedJobEntityManager manager = commandContext.getFailedJobEntityManager();
        int successed = 0, failed = 0;
        FailedJobEntity failedJob = null;
        String reason = null;
        // A null id list throws here, because it is iterated directly.
        for (Long jobId : jobIds) {
            failedJob = manager.findById(jobId);
            if (failedJob == null) {
                continue;
            }
            reason = handleFailedJob(commandContext, failedJob);
            if (reason == null) {
                successed++;
            } else {
                failed++;
                // Only the latest failure reason is kept; earlier reasons are overwritten.
                ret.setReason(reason);
            }
        }
        ret.setSuccessed(successed);
        ret.setFailed(failed);
        return ret;
    }

    /**
     * Returns null on success or the exception message on failure, and the caller counts on that
     * convention.
     */
    private String handleFailedJob(CommandContext commandContext, FailedJobEntity failedJob) {
        Long jobId = failedJob.getId();
        try {
            // Re-execution comes before the delete, so a job that throws again keeps its
            // failed-job record for a later retry.
            ToDoJobUtil.reExecuteFailedJob(commandContext, failedJob);
            commandContext.getFailedJobEntityManager().delete(jobId);
            WfUtils.addLog("wf_failedjob", ResManager.loadKDString("处理异常待办", "HandleFailedJobsCmd_1", "bos-wf-engine", new Object[] {}), String.format(ResManager.loadKDString("jobId:[%s]流程：%s  节点：%s", "HandleFailedJobsCmd_2", "bos-wf-engine", new Object[] {}), jobId, failedJob.getKeyversion(), failedJob.getElementName()));
            return null;
        } catch (Exception e) {
            // The failure is logged at info level with its full stack trace, and the message is
            // handed back as the reason.
            log.info(String.format(WFMultiLangConstants.getDealTodoFail(), WfUtils.getExceptionStacktrace(e)));
            return e.getMessage();
        }
    }

}
