package kd.bos.workflow.util.concurrent;

import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * A value of a process instance that concurrent transactions all change: each computes the value
 * as text, and the one transaction that writes puts each value into the database in turn.
 */
public interface IConcurrentInfoHandler {

	/** The value as it stands after this transaction; empty when there is nothing to write. */
	String calculateValue(CommandContext commandContext);

	/** Writes a value given by calculateValue. */
	void insertToDB(String value, CommandContext commandContext);
}
