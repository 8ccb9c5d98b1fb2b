package kd.bos.workflow.engine.impl.interceptor;

/**
 * Runs commands, each with a configuration (context reuse, transaction propagation).
 */
public interface CommandExecutor {

	/**
	 * Used by execute(command) when no configuration is given.
	 */
	CommandConfig getDefaultConfig();

	<T> T execute(CommandConfig config, Command<T> command);

	<T> T execute(Command<T> command);

}
