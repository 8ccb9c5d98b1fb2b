package kd.bos.workflow.engine;

/**
 * The process engine: its configuration and the services it hands out.
 */
public interface ProcessEngine {

	String getName();

	ProcessEngineConfiguration getProcessEngineConfiguration();

	RepositoryService getRepositoryService();

	RuntimeService getRuntimeService();

	TaskService getTaskService();

	HistoryService getHistoryService();

	ManagementService getManagementService();

	/**
	 * Called for each engine by ProcessEngines.destroy; an exception is logged there and does not
	 * stop the others.
	 */
	void close();

}
