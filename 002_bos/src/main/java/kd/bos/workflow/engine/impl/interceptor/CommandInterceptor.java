package kd.bos.workflow.engine.impl.interceptor;

/**
 * One link of the chain a command passes through before it runs.
 */
public interface CommandInterceptor {

	<T> T execute(CommandConfig config, Command<T> command);

	CommandInterceptor getNext();

	/**
	 * Changing next changes the chain for every later command that passes through this link.
	 */
	void setNext(CommandInterceptor next);

}
