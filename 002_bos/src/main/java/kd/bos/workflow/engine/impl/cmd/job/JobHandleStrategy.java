/*
 * Contract for loading, saving, expiring and deleting jobs of one job source;
 * JobHandleStrategyFactory picks an implementation by source and job type.
 */
package kd.bos.workflow.engine.impl.cmd.job;

import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.runtime.ExecuteJob;

/**
 * job处理器的策略
 */
public interface JobHandleStrategy {
	
	/**
	 * job实体的方言处理
	 */
	ExecuteJob extraMessageToJob(Map jsonObject);
	
	/**
	 * cache selects how the lookup is made; in LocalJobHandleStrategy, true goes through a command
	 * on wf_job and false reads the data directly, returning null on failure.
	 */
	public ExecuteJob findJob(Long id,boolean cache);
	
	public void notifyJobFinished(ExecuteJob wfJob);
	
	public void setProcessEngineConfiguration(ProcessEngineConfigurationImpl processEngineConfiguration);
	
	public void setSource(String source);
	
	public List<? extends ExecuteJob> findExpiredJobs(String source);
	
	public void updateJobState(ExecuteJob job,boolean cache);
	
	public void updateJobErrorMsg(Long job, String error);
	
	public void deleteJob(ExecuteJob wfJob);
}
