/*
 * Wraps a ProcessEngineConfigurationImpl. The name is read once, when the engine is built, but
 * each service getter asks the configuration again on every call, so callers see whatever service
 * the configuration holds at that moment.
 */
package kd.bos.workflow.engine.impl.cfg;

import kd.bos.workflow.engine.HistoryService;
import kd.bos.workflow.engine.ManagementService;
import kd.bos.workflow.engine.ProcessEngine;
import kd.bos.workflow.engine.ProcessEngineConfiguration;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.TaskService;

/**
 * The engine built from a configuration: hands out the configuration's services and stops its
 * async executor when closed.
 */
public class ProcessEngineImpl implements ProcessEngine {

	protected final ProcessEngineConfigurationImpl processEngineConfiguration;
	protected final String name;

	public ProcessEngineImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		this.processEngineConfiguration = processEngineConfiguration;
		// The name is copied here, so renaming the configuration later does not change what
		// getName returns.
		this.name = processEngineConfiguration.getProcessEngineName();
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public ProcessEngineConfiguration getProcessEngineConfiguration() {
		return processEngineConfiguration;
	}

	@Override
	public RepositoryService getRepositoryService() {
		return processEngineConfiguration.getRepositoryService();
	}

	@Override
	public RuntimeService getRuntimeService() {
		return processEngineConfiguration.getRuntimeService();
	}

	@Override
	public TaskService getTaskService() {
		return processEngineConfiguration.getTaskService();
	}

	@Override
	public HistoryService getHistoryService() {
		return processEngineConfiguration.getHistoryService();
	}

	@Override
	public ManagementService getManagementService() {
		return processEngineConfiguration.getManagementService();
	}

	@Override
	public void close() {
		// When there is no executor, or it is not active, close does nothing.
		if (processEngineConfiguration.getAsyncExecutor() != null && processEngineConfiguration.getAsyncExecutor().isActive()) {
			processEngineConfiguration.getAsyncExecutor().shutdown();
		}
	}
}
