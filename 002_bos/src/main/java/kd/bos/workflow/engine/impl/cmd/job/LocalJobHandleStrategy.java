/*
 * Job store for the workflow's own database route, reading and writing the wf_job entity. Cached
 * reads and writes go through engine commands, reusing the current CommandContext when one exists.
 * Non-cached ones call the business-data services directly and log failures instead of throwing.
 * setProcessEngineConfiguration must run first, since pf backs the executor and manager calls.
 */
package kd.bos.workflow.engine.impl.cmd.job;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.entity.DeleteEntityCmd;
import kd.bos.workflow.engine.impl.cmd.entity.GetSingleEntityCmd;
import kd.bos.workflow.engine.impl.cmd.entity.SaveEntityCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.runtime.ExecuteJob;

public class LocalJobHandleStrategy implements ILocalJobHandleStrategy {
	protected Log logger  = LogFactory.getLog(this.getClass());
	private ProcessEngineConfigurationImpl pf;
	
	private String dbRouteKey;
	
	@Override
	public JobEntity extraMessageToJob(final Map jsonObject) {
		if(jsonObject != null){
			//还原请求上下文
			String configuration = (String)jsonObject.get("jobHandlerConfiguration");
			if(WfUtils.isNotEmpty(configuration)){
				WfUtils.restoreRequestContext(configuration);
			}
			Long id = (Long)jsonObject.get("id");
			return findJob(id,true);
		}
		return null;
	}
	
	@Override
	public void setProcessEngineConfiguration(final ProcessEngineConfigurationImpl processEngineConfiguration) {
		this.pf = processEngineConfiguration;
	}
	
	/**
	 * The argument is not used; the route key is set to the workflow route whatever source is
	 * passed.
	 */
	@Override
	public void setSource(final String source) {
		//wf数据源 
		this.dbRouteKey = DBRoute.workflow.getRouteKey();
	}
	
	@Override
	public void notifyJobFinished(final ExecuteJob jobEntity) {
		// Deletes the wf_job row when the job names a process instance that has no wf_hiprocinst
		// row; jobs without a process instance are left alone.
		if(WfUtils.isNotEmpty(jobEntity.getProcessInstanceId())
				&& !QueryServiceHelper.exists("wf_hiprocinst", jobEntity.getProcessInstanceId())) {
			DeleteServiceHelper.delete("wf_job", new QFilter[]{new QFilter("id","=",jobEntity.getId())});
		}
	}
	
	@Override
	public JobEntity findJob(final Long id,final boolean cache) {
		// cache=true reads through GetSingleEntityCmd, inside the current command when there is
		// one or in a new one through the executor. cache=false loads directly and turns any
		// failure into null after logging the message.
		if(cache) {
			//同数据库查询
			CommandContext ctx = Context.getCommandContext();
			if (ctx == null) {
				return pf.getCommandExecutor().execute(new GetSingleEntityCmd<>(id,"wf_job"));
			}
			return (JobEntity) new GetSingleEntityCmd<>(id,"wf_job").execute(ctx);
		}
		try {
			DynamicObject jobData = BusinessDataServiceHelper.loadSingle(id, "wf_job");
			return pf.getJobEntityManager().create(jobData);
		}catch(Exception e) {
			logger.info(e.getMessage());
			return null;
		}
	}
	@Override
	public List<JobEntity> findExpiredJobs(final String dbKey) {
		return pf.getCommandExecutor().execute(new Command<List<JobEntity>>(){
			@Override
			public List<JobEntity> execute(final CommandContext commandContext) {
				return pf.getJobEntityManager().findJobsToExecute(null);
			}
		});
	}
	
	@Override
	public void updateJobState(final ExecuteJob wfJob,final boolean cache) {
		// The non-cached save runs in its own new transaction. A failure marks it for rollback and
		// is only logged, so callers get no exception; end() in finally closes the transaction on
		// both paths.
		if(cache) {
			pf.getCommandExecutor().execute(new SaveEntityCmd(wfJob));
		}else {
			TXHandle h = TX.beginNew();
			try {
				SaveServiceHelper.save(new DynamicObject[] {wfJob.getDynamicObject()});
			}catch(Exception e) {
				h.markRollback();
				logger.info(WfUtils.getExceptionStacktrace(e));
			}finally {
				h.end();
			}
		}
	}
	
	@Override
	public void updateJobErrorMsg(final Long jobId, final String error) {
		try {
			JobEntity jobEntity = this.findJob(jobId, false);
			if(jobEntity != null) {
				jobEntity.setExceptionMessage(error);
				updateJobState(jobEntity,false);
			}
		}catch(Exception e) {
			logger.info(WfUtils.getExceptionStacktrace(e));
		}
	}
	@Override
	public void deleteJob(final ExecuteJob wfJob) {
		pf.getCommandExecutor().execute(new DeleteEntityCmd(wfJob.getId(),"wf_job"));
	}
	
	@Override
	public void insertJobToLocal(final ExecuteJob job) {
		pf.getExecuteJobManager().saveOrUpdate(job);
	}
	
	@Override
	public boolean isLocalJob(final String dBRouteKey) {
		return DBRoute.workflow.getRouteKey().equals(dBRouteKey);
	}
	@Override
	public boolean exsitDeadLetterJob(final Long id) {
		return pf.getDeadLetterJobEntityManager().exist(id);
	}
	

}
