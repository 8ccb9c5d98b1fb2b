package kd.bos.workflow.engine;

import kd.bos.workflow.engine.impl.asyncexecutor.AsyncExecutor;

/**
 * Settings of a process engine, and the way to build one.
 */
public abstract class ProcessEngineConfiguration {

	public static final String DEFAULT_ENGINE_NAME = "default";

	/**
	 * An engine without its own name is registered under "default", which getDefaultProcessEngine
	 * looks up.
	 */
	protected String processEngineName = DEFAULT_ENGINE_NAME;

	/** Whether the async executor starts when the engine is built. */
	protected boolean asyncExecutorActivate;

	protected AsyncExecutor asyncExecutor;

	/** Times a failed job is tried. */
	protected int asyncExecutorNumberOfRetries = 3;

	/**
	 * Has no setter, so only subclasses change it.
	 */
	protected int asyncJobLockTimeInMinutes = 5;

	/** Minutes before a failed job is tried again. */
	protected int asyncFailedJobWaitTime = 1;

	/** Minutes past its due date before a failed timer job is tried again. */
	protected int defaultFailedJobWaitTime = 1;

	/**
	 * ProcessEngines builds the default engine through the multi-tenant subclass.
	 */
	public abstract ProcessEngine buildProcessEngine();

	public String getProcessEngineName() {
		return processEngineName;
	}

	/**
	 * Setters return this so calls chain, e.g.
	 * setProcessEngineName("a").setAsyncExecutorActivate(true).
	 */
	public ProcessEngineConfiguration setProcessEngineName(String processEngineName) {
		this.processEngineName = processEngineName;
		return this;
	}

	public boolean isAsyncExecutorActivate() {
		return asyncExecutorActivate;
	}

	public ProcessEngineConfiguration setAsyncExecutorActivate(boolean asyncExecutorActivate) {
		this.asyncExecutorActivate = asyncExecutorActivate;
		return this;
	}

	public AsyncExecutor getAsyncExecutor() {
		return asyncExecutor;
	}

	public ProcessEngineConfiguration setAsyncExecutor(AsyncExecutor asyncExecutor) {
		this.asyncExecutor = asyncExecutor;
		return this;
	}

	public int getAsyncExecutorNumberOfRetries() {
		return asyncExecutorNumberOfRetries;
	}

	public ProcessEngineConfiguration setAsyncExecutorNumberOfRetries(int asyncExecutorNumberOfRetries) {
		this.asyncExecutorNumberOfRetries = asyncExecutorNumberOfRetries;
		return this;
	}

	public int getAsyncJobLockTimeInMinutes() {
		return asyncJobLockTimeInMinutes;
	}

	/**
	 * The wait times have getters only; subclasses set them.
	 */
	public int getAsyncFailedJobWaitTime() {
		return asyncFailedJobWaitTime;
	}

	public int getDefaultFailedJobWaitTime() {
		return defaultFailedJobWaitTime;
	}
}
