/*
 * Failure handler that reschedules a job. An error-strategy helper builds the follow-up entity,
 * which gets one fewer retry and a new due date, and the local copy is then marked ERRORED.
 */
package kd.bos.workflow.engine.impl.cmd.job;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;

import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.engine.ProcessEngineConfiguration;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.jobexecutor.ErrorHandlerStrategy;
import kd.bos.workflow.engine.impl.persistence.entity.job.AbstractJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.runtime.ExecuteJob;
import kd.bos.workflow.exception.ExceptionUtil;

public class JobRetryCmd extends JobErrorHandleCmd{  
    public JobRetryCmd(ExecuteJob job, Throwable exception,ErrorHandlerStrategy strategy) {
    	super(job, exception, strategy);
    }
    
    @Override
    public AbstractJobEntity innerExecute(CommandContext commandContext,ILocalJobHandleStrategy strategy){
    	AbstractJobEntity newJobEntity = null;
        ProcessEngineConfiguration processEngineConfig = commandContext.getProcessEngineConfiguration();
		// Event jobs read their own errorStrategy name from the JSON handler configuration; this
		// local String shadows the errorStrategy field only inside this branch. Other jobs are
		// cast to JobEntity.
		if(job instanceof EvtJobEntity){
			Map<String, Object> cfg = SerializationUtils.fromJsonString(job.getJobHandlerConfiguration(),Map.class);
			String errorStrategy = (String)cfg.get("errorStrategy");
			newJobEntity = ExceptionUtil.handleEventJobStrategy(commandContext ,(EvtJobEntity) job, exception,errorStrategy);
		}else {
			newJobEntity = ExceptionUtil.handleJobStrategy(commandContext ,(JobEntity) job, exception);
		}
        // A null result from the helpers skips rescheduling, but the local job is still marked
        // failed below.
        if(newJobEntity != null){
            //设置重试次数和下次执行时间
            newJobEntity.setRetries(job.getRetries()-1);
            // Wait minutes come from the strategy's interval when it is 0 or more, otherwise from
            // engine defaults; interval 5 uses 5 and interval -1 uses the default. The chosen
            // value is passed with the job to MessageServiceUtil.getJobWaitTime.
            int cusWaitTime = -1;//用户自定义的时间优先
            if(errorStrategy != null && errorStrategy.getIntervalVal() > -1){
                cusWaitTime = errorStrategy.getIntervalVal();
            }
            // 有到期时间且非消息类型的job，以原到期时间为基准计算
            if(job.getDuedate() != null && !"message".equals(job.getJobType())) {
            	newJobEntity.setDuedate(calculateDueDate(commandContext, MessageServiceUtil.getJobWaitTime(job, 
            			cusWaitTime > -1?cusWaitTime:processEngineConfig.getDefaultFailedJobWaitTime()), job.getDuedate()));
            }else {
            	newJobEntity.setDuedate(calculateDueDate(commandContext, MessageServiceUtil.getJobWaitTime(job, 
            			cusWaitTime > -1?cusWaitTime:processEngineConfig.getAsyncFailedJobWaitTime()), null));
            }
        }
        log.info(String.format("--------------------------job %s and job type:%s", job.getId(),job.getJobHandlerType()));
        updateJobStatus(commandContext,strategy);
        return newJobEntity;
    }
    
    /**
     * 在oldDate（为空时取当前时间）上添加waitTimeInMinutes分钟并返回日期对象
     */
    protected Date calculateDueDate(CommandContext commandContext,int waitTimeInMinutes,Date oldDate) {
        // Calendar.add rolls over into larger fields, e.g. 23:58 plus 5 minutes gives 00:03 on the
        // next day; a negative wait moves the date back.
        Calendar newDateCal = new GregorianCalendar();
        if(oldDate != null) {
        	newDateCal.setTime(oldDate);
        }else {
        	newDateCal.setTime(commandContext.getProcessEngineConfiguration().getClock().getCurrentTime());
        }
        newDateCal.add(Calendar.MINUTE, waitTimeInMinutes);
        return newDateCal.getTime();
    }
}
