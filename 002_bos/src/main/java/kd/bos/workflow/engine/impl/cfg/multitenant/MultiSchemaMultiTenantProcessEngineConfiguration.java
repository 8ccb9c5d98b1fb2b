package kd.bos.workflow.engine.impl.cfg.multitenant;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.ProcessEngine;
import kd.bos.workflow.engine.impl.asyncexecutor.DefaultAsyncJobExecutor;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.interceptor.CommandInterceptor;

/**
 * A process engine configuration for a multi-schema/multi-tenant deployment
 * of the process engine.
 */
public class MultiSchemaMultiTenantProcessEngineConfiguration extends ProcessEngineConfigurationImpl {
	protected static Log logger = LogFactory.getLog(DefaultAsyncJobExecutor.class);
	protected boolean booted;

	public MultiSchemaMultiTenantProcessEngineConfiguration() {
		logger.info("enter MultiSchemaMultiTenantProcessEngineConfiguration");
	}

	@Override
	public void initAsyncExecutor() {
		// An executor set before initialization is kept. The default one is created only when none
		// was supplied, and this happens before the superclass initializes it.
		if (asyncExecutor == null) {
			asyncExecutor = new DefaultAsyncJobExecutor();
		}

		super.initAsyncExecutor();
	}

	// Job executor management /////////////////////////////////////////////////////
	/**
	 * Builds the process engine. Overriden from the default process engine build
	 * mechanism so that the async job executor is only started after the engine
	 * has been built.
	 */
	@Override
	public ProcessEngine buildProcessEngine() {
		// We disable temporary the async executor initialization. (the property
		// asyncExecutorActivate is used in ProcessEngineConfiguration.buildProcessEngine()
		boolean originalIsAutoActivateAsyncExecutor = asyncExecutorActivate;
		// Clearing the flag keeps the superclass build from starting the executor. It is restored
		// right after, so later reads see the configured value.
		asyncExecutorActivate = false;
		ProcessEngine processEngine = super.buildProcessEngine();
		asyncExecutorActivate = originalIsAutoActivateAsyncExecutor;
		// The executor starts only after the engine exists, and only if activation was originally
		// requested.
		if (asyncExecutor != null && originalIsAutoActivateAsyncExecutor) {
			asyncExecutor.start();
		}
		// booted becomes true only after the build and any executor start have completed.
		this.booted = true;
		return processEngine;
	}

	@Override
	public CommandInterceptor createTransactionInterceptor() {
		return null;
	}
}
