/*
 * Selects the timer jobs whose due date has passed. It builds one filter on due date and lock
 * owner and returns the jobs with the latest due date first.
 */
package kd.bos.workflow.engine.impl.cmd.job;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.asyncexecutor.AsyncExecutor;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntityManager;

/**
 * The timer jobs that are due, latest first: those of this node's lock tag when one is set,
 * otherwise those no node has taken.
 */
public class AcquireTimerJobsCmd implements Command<List<TimerJobEntity>>, Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Transient, so it is null after deserialization; execute never reads it, and only
     * getAsyncExecutor hands it out.
     */
    private final transient AsyncExecutor asyncExecutor;

    public AcquireTimerJobsCmd(AsyncExecutor asyncExecutor) {
        this.asyncExecutor = asyncExecutor;
    }

    @Override
    public List<TimerJobEntity> execute(CommandContext commandContext) {
        Date now = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
        // "<=" includes a job that is due at exactly the current clock time.
        QFilter filter = new QFilter("duedate", "<=", now);
        String lockTag = WfConfigurationUtil.getLockTag();
        // With no lock tag configured, the owner must equal a single blank rather than being empty
        // or null, so jobs owned by a tagged node are left out.
        filter.and("lockOwnerId", "=", WfUtils.isNotEmpty(lockTag) ? lockTag : " ");
        TimerJobEntityManager manager = commandContext.getTimerJobEntityManager();
        return manager.findByQueryFilters(new QFilter[] { filter }, manager.getSelectFields(), "duedate desc");
    }

    public AsyncExecutor getAsyncExecutor() {
        return asyncExecutor;
    }
}
