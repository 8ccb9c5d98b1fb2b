package kd.bos.workflow.engine.impl.interceptor;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.context.Context;

/**
 * Opens a command context for the command (or joins the one open on the thread when the
 * configuration allows), and closes it when the command ends.
 */
public class CommandContextInterceptor extends AbstractCommandInterceptor {

	private static final Log logger = LogFactory.getLog(CommandContextInterceptor.class);

	protected ProcessEngineConfigurationImpl processEngineConfiguration;

	public CommandContextInterceptor(ProcessEngineConfigurationImpl processEngineConfiguration) {
		this.processEngineConfiguration = processEngineConfiguration;
	}

	@Override
	public <T> T execute(CommandConfig config, Command<T> command) {
		CommandContext context = Context.getCommandContext();
		boolean contextReused = false;
		// A fresh context is made when reuse is off, when no context is open, or when the open one
		// already failed. A new command therefore never inherits a failure.
		if (!config.isContextReusePossible() || context == null || context.getException() != null) {
			context = new CommandContext(command, processEngineConfiguration);
		} else {
			logger.debug(String.format("Valid context found. Reusing it for the current command '%s'",
					command.getClass().getCanonicalName()));
			contextReused = true;
			// The flag stays set on the outer context after this command returns.
			context.setReused(true);
		}

		// a command of its own context writes all or nothing: its writes roll back when it fails
		TXHandle tx = contextReused ? null : TX.required();
		try {
			Context.setCommandContext(context);
			Context.setProcessEngineConfiguration(processEngineConfiguration);
			return next.execute(config, command);
		} catch (Throwable e) {
			// Kept instead of thrown. A new context rethrows it from close; a reused one rethrows
			// it below.
			context.exception(e);
		} finally {
			try {
				// Only the command that opened the context closes it. A reused context is left for
				// its owner to close.
				if (!contextReused) {
					try {
						context.close();
					} catch (RuntimeException | Error e) {
						// Close rethrows any kept exception, including the command's own, so every
						// failure rolls back this command's transaction.
						tx.markRollback();
						throw e;
					}
				}
			} finally {
				// tx is null for a reused context, so the outer command's transaction is left
				// open.
				if (tx != null) {
					tx.close();
				}
				Context.removeCommandContext();
				Context.removeProcessEngineConfiguration();
			}
		}
		// the exception was kept by the context; a reused one hands it on to the caller, which may
		// handle it, so the outer command does not fail for it on close
		if (contextReused && context.getException() != null) {
			Throwable exception = context.getException();
			context.resetException();
			if (exception instanceof Error) {
				throw (Error) exception;
			} else if (exception instanceof RuntimeException) {
				throw (RuntimeException) exception;
			} else {
				throw new RuntimeException("Exception while executing command " + command, exception);
			}
		}
		return null;
	}
}
