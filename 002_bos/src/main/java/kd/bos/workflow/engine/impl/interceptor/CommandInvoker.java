/*
 * Runs a command against the thread's current command context, then drains that context's agenda
 * by running each planned operation in turn. While an operation runs, it is published on the
 * context as the current agenda operation.
 */
package kd.bos.workflow.engine.impl.interceptor;

import kd.bos.workflow.engine.impl.agenda.AbstractOperation;
import kd.bos.workflow.engine.impl.agenda.DefaultActivitiEngineAgenda;
import kd.bos.workflow.engine.impl.context.Context;

/**
 * Last link of the chain: runs the command, then the operations it planned on the agenda until
 * the agenda is empty.
 */
public class CommandInvoker extends AbstractCommandInterceptor {

	@Override
	public <T> T execute(CommandConfig config, Command<T> command) {
		CommandContext commandContext = Context.getCommandContext();
		// The result is taken before any agenda operation runs and is returned unchanged, even
		// though the operations run afterwards may change engine state.
		T result = command.execute(commandContext);
		executeOperations(commandContext);
		return result;
	}

	protected void executeOperations(CommandContext commandContext) {
		DefaultActivitiEngineAgenda agenda = commandContext.getAgenda();
		// Emptiness is checked again on every pass because a running operation may plan further
		// operations. A null agenda means there is nothing to run.
		while (agenda != null && !agenda.isEmpty()) {
			Runnable runnable = agenda.getNextOperation();
			// The previous operation is restored in the finally block, even when run throws. A
			// runnable that is not an AbstractOperation leaves the previous one in place. If run
			// throws, the loop stops and the exception propagates.
			AbstractOperation previous = commandContext.getAgendaOperation();
			if (runnable instanceof AbstractOperation) {
				commandContext.setAgendaOperation((AbstractOperation) runnable);
			}
			try {
				runnable.run();
			} finally {
				commandContext.setAgendaOperation(previous);
			}
		}
	}

	@Override
	public CommandInterceptor getNext() {
		return null;
	}

	@Override
	public void setNext(CommandInterceptor next) {
		// Refusing a successor and returning null from getNext keeps this the chain's end, so no
		// interceptor can run after the command itself.
		throw new UnsupportedOperationException("CommandInvoker must be the last interceptor in the chain");
	}
}
