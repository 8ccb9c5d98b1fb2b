package kd.bos.workflow.engine.impl.cfg;

/**
 * How a command takes part in the surrounding transaction.
 */
public enum TransactionPropagation {

	/**
	 * Declaration order fixes ordinal(), so reordering these constants changes their ordinals.
	 */
	REQUIRED, REQUIRES_NEW, NOT_SUPPORTED,

}
