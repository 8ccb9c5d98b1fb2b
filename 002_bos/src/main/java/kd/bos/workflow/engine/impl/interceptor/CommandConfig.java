/*
 * Describes how a command is run: whether it may reuse a command context already open on the
 * thread, and which transaction propagation it uses. The methods that change a value never modify
 * the instance they are called on; each returns a new config, so a shared default can be adjusted
 * for one call.
 */
package kd.bos.workflow.engine.impl.interceptor;

import kd.bos.workflow.engine.impl.cfg.TransactionPropagation;

/**
 * How a command runs: whether it may join a command context already open on the thread, and how
 * it takes part in the transaction.
 */
public class CommandConfig {

	private boolean contextReusePossible;
	private TransactionPropagation propagation;

	public CommandConfig() {
		this(true, TransactionPropagation.REQUIRED);
	}

	public CommandConfig(boolean contextReusePossible) {
		this(contextReusePossible, TransactionPropagation.REQUIRED);
	}

	public CommandConfig(boolean contextReusePossible, TransactionPropagation transactionPropagation) {
		this.contextReusePossible = contextReusePossible;
		this.propagation = transactionPropagation;
	}

	/**
	 * Copies both fields, so setContextReusePossible can change one value on the copy and keep the
	 * other as it was.
	 */
	protected CommandConfig(CommandConfig commandConfig) {
		this.contextReusePossible = commandConfig.contextReusePossible;
		this.propagation = commandConfig.propagation;
	}

	public boolean isContextReusePossible() {
		return contextReusePossible;
	}

	public TransactionPropagation getTransactionPropagation() {
		return propagation;
	}

	public CommandConfig setContextReusePossible(boolean contextReusePossible) {
		CommandConfig config = new CommandConfig(this);
		config.contextReusePossible = contextReusePossible;
		return config;
	}

	/** A new transaction in a new command context. */
	public CommandConfig transactionRequiresNew() {
		// Starts from a fresh default instead of from this instance and then overwrites both
		// fields, so the result is the same whatever config it is called on.
		CommandConfig config = new CommandConfig();
		config.contextReusePossible = false;
		config.propagation = TransactionPropagation.REQUIRES_NEW;
		return config;
	}

	public CommandConfig transactionNotSupported() {
		CommandConfig config = new CommandConfig();
		config.contextReusePossible = false;
		config.propagation = TransactionPropagation.NOT_SUPPORTED;
		return config;
	}
}
