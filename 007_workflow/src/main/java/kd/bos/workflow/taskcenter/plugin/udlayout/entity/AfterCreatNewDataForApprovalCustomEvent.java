/*
 * Carries the usual custom-event source, key, name and argument text, plus three engine objects:
 * the task's handle context, the node's decision options and its flow element. All three are set
 * once in the constructor and only read through getters afterward.
 */
package kd.bos.workflow.taskcenter.plugin.udlayout.entity;

import java.util.List;

import kd.bos.form.events.CustomEventArgs;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.impl.cmd.task.AgentTaskHandleContext;

/**
 * Fired to the approval page's plug-ins once the page of a task to approve has its data.
 */
public class AfterCreatNewDataForApprovalCustomEvent extends CustomEventArgs {
	private static final long serialVersionUID = 1L;
	/**
	 * These three fields are transient, so if the event is serialized they are left out and come
	 * back as null after deserialization.
	 */
	private final transient AgentTaskHandleContext context;
	private final transient List<DecisionOption> decisionOptions;
	private final transient FlowElement flowElement;

	public AfterCreatNewDataForApprovalCustomEvent(Object source, String key, String eventName, String eventArgs,
			AgentTaskHandleContext context, List<DecisionOption> decisionOptions, FlowElement flowElement) {
		super(source, key, eventName, eventArgs);
		this.context = context;
		this.decisionOptions = decisionOptions;
		this.flowElement = flowElement;
	}

	public AgentTaskHandleContext getContext() {
		return context;
	}

	public List<DecisionOption> getDecisionOptions() {
		return decisionOptions;
	}

	public FlowElement getFlowElement() {
		return flowElement;
	}
}
