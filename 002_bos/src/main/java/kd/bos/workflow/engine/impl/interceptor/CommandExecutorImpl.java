package kd.bos.workflow.engine.impl.interceptor;

/**
 * Hands each command to the first interceptor of the chain, with the default configuration when
 * none is given.
 */
public class CommandExecutorImpl implements CommandExecutor {

	protected CommandConfig defaultConfig;
	protected CommandInterceptor first;

	public CommandExecutorImpl(CommandConfig defaultConfig, CommandInterceptor first) {
		this.defaultConfig = defaultConfig;
		this.first = first;
	}

	public CommandInterceptor getFirst() {
		return first;
	}

	public void setFirst(CommandInterceptor first) {
		this.first = first;
	}

	@Override
	public CommandConfig getDefaultConfig() {
		return defaultConfig;
	}

	@Override
	public <T> T execute(Command<T> command) {
		// One default config is shared by all commands. CommandConfig changes only by copying, so
		// it stays as it was.
		return execute(defaultConfig, command);
	}

	@Override
	public <T> T execute(CommandConfig config, Command<T> command) {
		// first must be set, because every command enters the chain here.
		return first.execute(config, command);
	}
}
