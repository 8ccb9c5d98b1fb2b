package kd.bos.workflow.engine.impl.interceptor;

/**
 * Keeps the next interceptor of the chain.
 */
public abstract class AbstractCommandInterceptor implements CommandInterceptor {

	/**
	 * Stays null until setNext is called; CommandContextInterceptor calls next.execute without a
	 * check, so it must not be the last link.
	 */
	protected CommandInterceptor next;

	@Override
	public CommandInterceptor getNext() {
		return next;
	}

	@Override
	public void setNext(CommandInterceptor next) {
		this.next = next;
	}
}
