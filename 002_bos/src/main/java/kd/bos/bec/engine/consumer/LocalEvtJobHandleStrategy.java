/*
 * Reads and writes event jobs in the workflow database, either through engine commands on the
 * cached path or directly through the business data services on the uncached path; the boolean
 * cache argument picks the path. setProcessEngineConfiguration must be called before the lookups,
 * expired-job queries, command saves and deletes, because they all go through that configuration.
 */
package kd.bos.bec.engine.consumer;

import java.util.List;
import java.util.Map;

import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.entity.DeleteEntityCmd;
import kd.bos.workflow.engine.impl.cmd.entity.GetSingleEntityCmd;
import kd.bos.workflow.engine.impl.cmd.entity.SaveEntityCmd;
import kd.bos.workflow.engine.impl.cmd.job.ILocalJobHandleStrategy;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.engine.runtime.ExecuteJob;

/**
 * 工作流库中的事件作业（evt_job）的处理策略
 */
public class LocalEvtJobHandleStrategy implements ILocalJobHandleStrategy {
    /**
     * A per-instance logger named after the runtime class, so a subclass logs under its own name.
     */
    protected Log logger = LogFactory.getLog(this.getClass());
    private static final String EVT_JOB = "evt_job";
    private ProcessEngineConfigurationImpl pf;

    @Override
    public EvtJobEntity extraMessageToJob(final Map jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        String configuration = (String) jsonObject.get("jobHandlerConfiguration");
        if (WfUtils.isNotEmpty(configuration)) {
            WfUtils.restoreRequestContext(configuration);
        }
        // Messages are resolved through the cached, command-based lookup.
        return findJob((Long) jsonObject.get("id"), true);
    }

    @Override
    public void setProcessEngineConfiguration(final ProcessEngineConfigurationImpl processEngineConfiguration) {
        this.pf = processEngineConfiguration;
    }

    @Override
    public void setSource(final String source) {
        // 工作流库中的作业，来源不影响处理
    }

    @Override
    public void notifyJobFinished(final ExecuteJob job) {
        logger.info(String.format("event job[%s] finished", job.getId()));
    }

    @Override
    public EvtJobEntity findJob(final Long id, final boolean cache) {
        if (cache) {
            CommandContext ctx = Context.getCommandContext();
            // With no open command context the lookup runs as its own command; inside one it joins
            // the current context.
            if (ctx == null) {
                return (EvtJobEntity) pf.getCommandExecutor().execute(new GetSingleEntityCmd<>(id, EVT_JOB));
            }
            return (EvtJobEntity) new GetSingleEntityCmd<>(id, EVT_JOB).execute(ctx);
        }
        try {
            // The uncached path loads the record directly and wraps it; any failure is logged at
            // info level and returned as null, the same result as a missing job.
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, EVT_JOB);
            return obj == null ? null : pf.getEvtJobEntityManager().create(obj);
        } catch (Exception e) {
            logger.info(e.getMessage());
            return null;
        }
    }

    /** 到期（duedate 已到或为空）且未被锁定的事件作业 */
    @Override
    public List<EvtJobEntity> findExpiredJobs(final String dbKey) {
        return pf.getCommandExecutor().execute(new Command<List<EvtJobEntity>>() {
            @Override
            public List<EvtJobEntity> execute(final CommandContext commandContext) {
                // A job is due when its duedate is at or before the engine clock's time, or when
                // it has no duedate; the dbKey argument is not used.
                QFilter due = new QFilter("duedate", "<=", pf.getClock().getCurrentTime()).or(new QFilter("duedate", "is null"));
                // Only jobs that are still CREATED or ERRORED qualify, and both filters must
                // match.
                QFilter state = new QFilter("state", "in", new String[]{JobStateEnum.CREATED.getNumber(), JobStateEnum.ERRORED.getNumber()});
                return pf.getEvtJobEntityManager().findByQueryFilters(new QFilter[]{due, state});
            }
        });
    }

    @Override
    public void updateJobState(final ExecuteJob job, final boolean cache) {
        if (cache) {
            pf.getCommandExecutor().execute(new SaveEntityCmd((EvtJobEntity) job));
        } else {
            // The direct save runs in a new transaction of its own, separate from any caller
            // transaction.
            TXHandle h = TX.beginNew();
            try {
                SaveServiceHelper.save(new DynamicObject[]{job.getDynamicObject()});
            } catch (Exception e) {
                // A failed save is marked for rollback and logged but not rethrown, so callers
                // never see the failure.
                h.markRollback();
                logger.info(WfUtils.getExceptionStacktrace(e));
            } finally {
                // Ending the handle in finally closes the transaction on both paths.
                h.end();
            }
        }
    }

    @Override
    public void updateJobErrorMsg(final Long jobId, final String error) {
        try {
            // Reloads the job uncached and saves the message through the direct path; a missing
            // job is skipped, and errors are only logged.
            EvtJobEntity job = findJob(jobId, false);
            if (job != null) {
                job.setExceptionMessage(error);
                updateJobState(job, false);
            }
        } catch (Exception e) {
            logger.info(WfUtils.getExceptionStacktrace(e));
        }
    }

    @Override
    public void deleteJob(final ExecuteJob job) {
        pf.getCommandExecutor().execute(new DeleteEntityCmd(job.getId(), EVT_JOB));
    }

    @Override
    public void insertJobToLocal(final ExecuteJob job) {
        pf.getExecuteJobManager().saveOrUpdate(job);
    }

    @Override
    public boolean isLocalJob(final String dbRouteKey) {
        // True only for the workflow database's route key; a null key gives false.
        return DBRoute.workflow.getRouteKey().equals(dbRouteKey);
    }

    @Override
    public boolean exsitDeadLetterJob(final Long id) {
        // Checks the dead letter table by id, not the event job table.
        return QueryServiceHelper.exists("evt_deadletterjob", id);
    }
}
