/*
 * Carries the usual custom-event source, key, name and argument text, plus the task's handle
 * context and its flow element. Both are set once in the constructor and are read-only afterward.
 */
package kd.bos.workflow.taskcenter.plugin.udlayout.entity;

import kd.bos.form.events.CustomEventArgs;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.impl.cmd.task.AgentTaskHandleContext;

/**
 * Fired to the approval page's plug-ins once the page of a handled task has its data.
 */
public class AfterCreatNewDataForHandledCustomEvent extends CustomEventArgs {
	private static final long serialVersionUID = 1L;
	/**
	 * Transient: a serialized copy of the event loses both engine objects, and its getters then
	 * return null.
	 */
	private final transient AgentTaskHandleContext context;
	private final transient FlowElement flowElement;

	public AfterCreatNewDataForHandledCustomEvent(Object source, String key, String eventName, String eventArgs,
			AgentTaskHandleContext context, FlowElement flowElement) {
		super(source, key, eventName, eventArgs);
		this.context = context;
		this.flowElement = flowElement;
	}

	public AgentTaskHandleContext getContext() {
		return context;
	}

	public FlowElement getFlowElement() {
		return flowElement;
	}
}
