/*
 * Base command run when a job fails. It finds the job, handles jobs whose wf_execution row is
 * gone, then lets a subclass choose retry, resend or dead-letter, and puts the failure text on the
 * entity that comes back. execute drives the flow and calls innerExecute only after two steps: the
 * job is saved locally if it was missing, and a JobFinishNotification close listener is
 * registered. Subclasses call updateJobStatus to mark the local copy ERRORED. Both paths share
 * getExceptionMsg, which builds the stack-trace text once and caches it in exceptionMsg.
 */
package kd.bos.workflow.engine.impl.cmd.job;

import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.jobexecutor.ErrorHandlerStrategy;
import kd.bos.workflow.engine.impl.jobexecutor.JobFinishNotification;
import kd.bos.workflow.engine.impl.persistence.entity.job.AbstractJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.engine.runtime.ExecuteJob;
import kd.bos.workflow.exception.WFEngineException;

public abstract class JobErrorHandleCmd implements Command<Object>{
	protected Log log = LogFactory.getLog(this.getClass().getName());
    protected Long jobId;
    protected ExecuteJob job;
    protected Throwable exception;
    protected ErrorHandlerStrategy errorStrategy; 
    /**
     * Filled lazily by getExceptionMsg; null means it has not been computed yet, so the trace is
     * rendered once per command when an exception exists.
     */
    private String exceptionMsg = null;
    
    public JobErrorHandleCmd(ExecuteJob job, Throwable exception,ErrorHandlerStrategy strategy){
        this.job = job;
        this.exception = exception;
        this.jobId = job.getId();
        errorStrategy = strategy;
    }

    @Override
	public Object execute(CommandContext commandContext) {
        // When job is null it is reloaded by jobId; a job no longer in the store ends the command
        // with null.
        if(job == null){
            job = commandContext.getJobEntityManager().findById(jobId);
            if(job == null){
                return null;
            }
        }
        AbstractJobEntity newJobEntity = null;
        if(job instanceof JobEntity) {
	        // Only JobEntity jobs whose execution id has no wf_execution row take this branch;
	        // they are never handed to innerExecute and either stop here or go straight to the
	        // dead-letter table.
	        if(WfUtils.isNotEmpty(job.getExecutionId()) 
	        		&& !QueryServiceHelper.exists("wf_execution",job.getExecutionId())) {
	        	// Reads only the state column of wf_job, so the check uses the stored state rather
	        	// than the in-memory job's.
	        	JobEntity dbJob = new JobEntityImpl(BusinessDataServiceHelper.loadSingle(job.getId(),"wf_job","state"));
	        	// A job already COMPLETED in the database only gets the note appended to its
	        	// message and stays where it is; the command returns null.
	        	if(JobStateEnum.COMPLETED.getNumber().equalsIgnoreCase(dbJob.getState())){
	        		String expMsg = job.getExceptionMessage() + ResManager.loadKDString(",Job对应的执行实例已经被删除，并且当前Job已经执行完成！",
	        				"JobRetryCmd_1", "bos-wf-engine");
	        		job.setExceptionMessage(expMsg);
	        		log.info(expMsg);
	        		return null;
	        	}
	        	String msg = String.format(ResManager.loadKDString("执行实例[%s]已被删除,消息[%s],将其移动到异常表中",
	        			"JobRetryCmd_2", "bos-wf-engine"),job.getExecutionId(),job.getId());
	        	log.info(msg);
	        	job.setExceptionMessage(msg);
	        	// Otherwise the job is moved to the dead-letter table and removed from the
	        	// execute-job store, and the dead-letter entity is returned without the trace text
	        	// that the normal path adds.
	        	newJobEntity = commandContext.getJobManager().moveJobToDeadLetterJob(job, exception);
	        	commandContext.getExecuteJobManager().delete(job);
	        	return newJobEntity;
	        }
        }
        
        // Chosen by job type alone: event jobs use LocalEvtJobHandleStrategy and all others use
        // LocalJobHandleStrategy.
        ILocalJobHandleStrategy strategy = JobHandleStrategyFactory.getLocalJobHandleStrategy(job.getJobType());
        // innerExecute and updateJobStatus work on the local copy, so it is created here when the
        // cached lookup finds none.
        ExecuteJob localJob = strategy.findJob(job.getId(), true);
        if(localJob == null){
            // 本地不存在的job需要保存到本地job中
        	commandContext.getExecuteJobManager().saveOrUpdate(job);
        }
		//注册job完成通知监听器
		commandContext.addCloseListener(new JobFinishNotification(job));
    	// Runs after the local save and the listener registration, so subclasses can rely on a
    	// local job being present.
    	newJobEntity = innerExecute(commandContext,strategy);
        if(newJobEntity != null) {
        	// Dead-letter entities keep the trace in their stack-message field; other entities get
        	// it as their exception message.
        	if(newJobEntity instanceof DeadLetterJobEntity) {
        		((DeadLetterJobEntity)newJobEntity).setExceptionStackMessage(getExceptionMsg());
        	}else {
        		newJobEntity.setExceptionMessage(getExceptionMsg());
        	}
        }
        return newJobEntity;
    }
    protected abstract AbstractJobEntity innerExecute(CommandContext commandContext,ILocalJobHandleStrategy strategy);
    /**
     * Returns null when there is no exception.
     */
    public String getExceptionMsg(){
        if (exceptionMsg == null && exception != null) {
        	// Example: a WFEngineException wrapping an SQL error records the SQL error's trace,
        	// while a WFEngineException with no cause is recorded itself.
        	Throwable readlExcpetion = exception;
			// WFEngineException包装的异常，取其原因记录
			if(exception instanceof WFEngineException && exception.getCause() != null) {
				readlExcpetion = exception.getCause();
			}
			exceptionMsg = WfUtils.getExceptionStacktrace(readlExcpetion);
			String gzl = ResManager.loadKDString("工作流", "JobRetryCmd_3", "bos-wf-engine");
			// 事件job去掉异常信息开头的"工作流"
			if(("event".equals(job.getJobType())) && exceptionMsg.startsWith(gzl)) {
				// Cutting by the prefix length keeps the rest of the trace, including any
				// separator that followed the prefix.
				exceptionMsg = exceptionMsg.substring(gzl.length());
			}

        }
        return exceptionMsg;
    }
    /**
     * Marks the local copy of the job as failed and saves it; when no local copy exists, only a
     * log line is written.
     */
    public void updateJobStatus(CommandContext commandContext,ILocalJobHandleStrategy strategy){
        //更新本地执行job
        ExecuteJob localJob = strategy.findJob(job.getId(),true);
        if(localJob != null){
			//更新本地job
			//如果是消息服务，更新本地job的rootEventInstId和bizKey
			if("async-event-dispatch".equals(job.getJobHandlerType())){
				((EvtJobEntity)localJob).setRootEventInstId( ((EvtJobEntity)job).getRootEventInstId() );
				log.info(String.format("设置失败evtjob%s的根实例Id%s",job.getId(),((EvtJobEntity)job).getRootEventInstId()));
				if(WfUtils.isEmpty(((EvtJobEntity)localJob).getBizKey()) ){
					((EvtJobEntity)localJob).setBizKey(((EvtJobEntity)job).getBizKey());
				}
			}
            localJob.setState(JobStateEnum.ERRORED.getNumber());
            localJob.setEndTime(Context.getProcessEngineConfiguration().getClock().getCurrentTime());
            // Duration is in milliseconds from creation to the engine clock's current time;
            // created at 10:00:00.000 and failing at 10:00:02.500 gives 2500.
            localJob.setDuration(localJob.getEndTime().getTime() - localJob.getCreateDate().getTime());
            localJob.setSuccess(false);
            localJob.setExceptionMessage(getExceptionMsg());
			commandContext.getExecuteJobManager().saveOrUpdate(localJob);
        	
        }else {
        	log.info(String.format("job[%s] is not exist", job.getId()));
        }
    }
}
