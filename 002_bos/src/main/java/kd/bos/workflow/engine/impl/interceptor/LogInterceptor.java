package kd.bos.workflow.engine.impl.interceptor;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Logs the start and end of each command at debug level.
 */
public class LogInterceptor extends AbstractCommandInterceptor {

	private static final Log log = LogFactory.getLog(LogInterceptor.class);

	@Override
	public <T> T execute(CommandConfig config, Command<T> command) {
		log.debug("--- starting " + command.getClass().getSimpleName());
		// The end is logged in finally, so it is logged even when the command throws. The
		// exception still reaches the caller.
		try {
			return next.execute(config, command);
		} finally {
			log.debug("--- " + command.getClass().getSimpleName() + " finished");
		}
	}
}
