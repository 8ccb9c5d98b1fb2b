package kd.bos.workflow.engine.impl.interceptor;

/**
 * A unit of engine work, run by the command executor inside a command context.
 */
public interface Command<T> {

	/**
	 * When reuse is allowed, the context passed in may belong to an outer command, and so may its
	 * transaction.
	 */
	T execute(CommandContext commandContext);

}
