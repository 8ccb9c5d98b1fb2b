package kd.bos.workflow.engine.impl.interceptor;

/**
 * Told of the phases of closing a command context.
 */
public interface CommandContextCloseListener {

	/**
	 * Phases run in the order closing, afterSessionsFlush, then closed or closeFailure.
	 * afterSessionsFlush runs only while nothing has failed.
	 */
	void closing(CommandContext commandContext);

	void afterSessionsFlush(CommandContext commandContext);

	void closed(CommandContext commandContext);

	void closeFailure(CommandContext commandContext);

}
