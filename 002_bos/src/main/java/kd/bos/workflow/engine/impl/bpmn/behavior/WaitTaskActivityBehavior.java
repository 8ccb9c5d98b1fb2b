/*
 * Holds a wait-task node's execution until a signal arrives. execute registers either an event
 * subscription or a time-based async job, and trigger, run when that signal comes, deletes this
 * node's async-timing jobs for the execution and then leaves the node. In test mode, or when the
 * node is skipped at boot, execute leaves at once.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.bpmn.model.TimingModel;
import kd.bos.workflow.bpmn.model.WaitTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.timing.TimingModelUtil;

public class WaitTaskActivityBehavior extends TaskActivityBehavior {

	/**
	 * The serial version uid.
	 */
	private static final long serialVersionUID = 6246802857968393914L;
	/**
	 * waitTask
	 */
	private WaitTask waitTask;

	/**
	 * Constructor.
	 * 
	 * @param waitTask
	 *            WaitTask
	 */
	public WaitTaskActivityBehavior(WaitTask waitTask) {
		this.waitTask = waitTask;
	}

	/*
	 * @see kd.bos.workflow.engine.impl.bpmn.behavior.TaskActivityBehavior#
	 * execute(kd.bos.workflow.engine.delegate.DelegateExecution)
	 */
	@Override
	public void execute(DelegateExecution execution) {
		// Computed before the testing check, so this call runs on every execute, even in test
		// mode.
		boolean skipWhenBoot = BizFlowUtil.ifSkipWhenBootThenRecordExecutionType(execution, waitTask);
		if (WfUtils.isTesting() || skipWhenBoot) {
			leave(execution);
			return;
		}
		TimingModel timingModel = waitTask.getTimingModel();
		if (null != timingModel) {
			// Only the type "event" subscribes the execution to the configured event; any other
			// type, including null, is scheduled by time.
			if ("event".equals(timingModel.getType()))
				Context.getCommandContext().getEventSubscriptionEntityManager()
						.insertWaitEventSubscription((ExecutionEntity) execution, waitTask.getId(),
								timingModel.getEvent());
			else {
				TimingModelUtil.asyncExecuteByTime(timingModel, "waitTask",
						Context.getCommandContext(), (ExecutionEntity) execution);
			}
		} else {
			// With no timing model nothing is registered, and the execution does not leave here.
			logger.info(String.format("%s's TimingModel is null!",waitTask.getId()));
		}
	}

	/*
	 * @see kd.bos.workflow.engine.impl.bpmn.behavior.FlowNodeActivityBehavior#
	 * trigger(kd.bos.workflow.engine.delegate.DelegateExecution,
	 * java.lang.String, java.lang.Object)
	 */
	@Override
	public void trigger(DelegateExecution execution, String signalName, Object signalData) {
		// Matches only async-timing jobs of this execution at this element, so jobs of other
		// executions or nodes are kept.
		QFilter[] filters = {new QFilter("jobHandlerType", "=", "async-timing"),
				new QFilter("executionId", "=", execution.getId()),
				new QFilter("elementId", "=", waitTask.getId())}; 
		Context.getCommandContext().getTimerJobEntityManager().deleteByFilters(filters);
		leave(execution);
	}
}
