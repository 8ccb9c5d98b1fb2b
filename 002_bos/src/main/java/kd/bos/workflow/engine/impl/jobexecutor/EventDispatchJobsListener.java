/*
 * Collects event jobs and hands them to JobUtil.sendMqDirect once the command context it is
 * registered on has closed. The other callbacks only log, so jobs are sent on a normal close and
 * not on a close failure.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.CommandContextCloseListener;

public class EventDispatchJobsListener implements CommandContextCloseListener {

    private Log log = LogFactory.getLog(getClass());
    
    /**
     * The constructors add into this listener's own list, so later changes to the caller's list do
     * not change the jobs sent.
     */
    private List<EvtJobEntity> jobs = new ArrayList<EvtJobEntity>();
    
    public EventDispatchJobsListener(EvtJobEntity job) {        
    	jobs.add(job);
    }

    public EventDispatchJobsListener(List<EvtJobEntity> jobs) {        
        this.jobs.addAll(jobs);
    }
    
    @Override
    public void closing(CommandContext commandContext) {
        log.info("EventDispatchJobsListenerclosing...");
    }

    @Override
    public void afterSessionsFlush(CommandContext commandContext) {
        log.info("EventDispatchJobsListenerafterSessionsFlush...");
    }

    @Override
    public void closed(CommandContext commandContext) {
        log.info("EventDispatchJobsListener-sendtomq");
        // All collected jobs are sent in one call, only after the context has finished closing.
        JobUtil.sendMqDirect(jobs);
    }

    @Override
    public void closeFailure(CommandContext commandContext) {
        log.info("EventDispatchJobsListenercloseFailure...");
    }

}
