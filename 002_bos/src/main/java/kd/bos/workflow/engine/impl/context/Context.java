/*
 * Per-thread stacks of command contexts and engine configurations. Each set pushes and each remove
 * pops on the calling thread's own stack, and the getters read the top. Every set therefore needs
 * exactly one matching remove on the same thread, or an outer command would later read an inner
 * command's context.
 */
package kd.bos.workflow.engine.impl.context;

import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.impl.agenda.DefaultActivitiEngineAgenda;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * The command context and engine configuration of the running thread, kept as stacks so that a
 * command run inside another restores the outer one when it ends.
 */
public class Context {

	/**
	 * Each thread gets its own stack, created lazily by getStack, so commands on different threads
	 * never see each other's contexts.
	 */
	protected static final ThreadLocal<Deque<CommandContext>> commandContextThreadLocal = new ThreadLocal<>();
	protected static final ThreadLocal<Deque<ProcessEngineConfigurationImpl>> processEngineConfigurationStackThreadLocal = new ThreadLocal<>();

	private Context() {
	}

	public static CommandContext getCommandContext() {
		Deque<CommandContext> stack = getStack(commandContextThreadLocal);
		// With nothing pushed, null is returned instead of an exception from the empty deque.
		return stack.isEmpty() ? null : stack.peek();
	}

	public static DefaultActivitiEngineAgenda getAgenda() {
		CommandContext commandContext = getCommandContext();
		return commandContext == null ? null : commandContext.getAgenda();
	}

	public static void setCommandContext(CommandContext commandContext) {
		getStack(commandContextThreadLocal).push(commandContext);
	}

	public static void removeCommandContext() {
		Deque<CommandContext> stack = getStack(commandContextThreadLocal);
		// A remove with nothing pushed is ignored rather than failing, so an unmatched remove is
		// silent.
		if (!stack.isEmpty()) {
			stack.pop();
		}
	}

	/**
	 * The lookup order is: an explicitly pushed configuration, then the current command context's,
	 * then the default engine's. It returns null outside a command before the engines are built.
	 */
	public static ProcessEngineConfigurationImpl getProcessEngineConfiguration() {
		Deque<ProcessEngineConfigurationImpl> stack = getStack(processEngineConfigurationStackThreadLocal);
		if (!stack.isEmpty()) {
			return stack.peek();
		}
		CommandContext commandContext = getCommandContext();
		if (commandContext != null) {
			return commandContext.getProcessEngineConfiguration();
		}
		// outside a command: the configuration of the default engine, once it is built
		return ProcessEngines.isInitialized()
				? (ProcessEngineConfigurationImpl) ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration()
				: null;
	}

	public static void setProcessEngineConfiguration(ProcessEngineConfigurationImpl processEngineConfiguration) {
		getStack(processEngineConfigurationStackThreadLocal).push(processEngineConfiguration);
	}

	public static void removeProcessEngineConfiguration() {
		Deque<ProcessEngineConfigurationImpl> stack = getStack(processEngineConfigurationStackThreadLocal);
		if (!stack.isEmpty()) {
			stack.pop();
		}
	}

	protected static <T> Deque<T> getStack(ThreadLocal<Deque<T>> threadLocal) {
		Deque<T> stack = threadLocal.get();
		// The first access on a thread creates and stores an empty deque, so callers never see
		// null.
		if (stack == null) {
			stack = new ArrayDeque<>();
			threadLocal.set(stack);
		}
		return stack;
	}
}
