package kd.bos.workflow.engine.impl.jobexecutor;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.CommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;

/**
 * Sends newly created jobs to the message queue once the command that created them has closed, so
 * a consumer never gets a job that is not stored yet.
 */
public class ScheduleJobAddedNotification implements CommandContextCloseListener {

    protected List<JobEntity> jobs;

    /**
     * Convenience form for a single job, held in a one-element list.
     */
    public ScheduleJobAddedNotification(JobEntity job) {
        this.jobs = new ArrayList<>(1);
        this.jobs.add(job);
    }

    /**
     * The list is kept as given, not copied, so changes the caller makes to it before the close
     * are sent too.
     */
    public ScheduleJobAddedNotification(List<JobEntity> jobs) {
        this.jobs = jobs;
    }

    @Override
    public void closing(CommandContext commandContext) {
        // nothing to do before the flush
    }

    @Override
    public void afterSessionsFlush(CommandContext commandContext) {
        // nothing to do before the close
    }

    /**
     * Runs only after a successful close, so every job sent is already stored.
     */
    @Override
    public void closed(CommandContext commandContext) {
        // A null or empty list sends nothing.
        if (jobs == null || jobs.isEmpty()) {
            return;
        }
        // One job goes through the single-job send. Several jobs go through one batch send.
        if (jobs.size() == 1) {
            JobUtil.sendJobToMQ(jobs.get(0));
        } else {
            JobUtil.sendJobToMQ(jobs);
        }
    }

    @Override
    public void closeFailure(CommandContext commandContext) {
        // the jobs were not stored: nothing is sent
    }
}
