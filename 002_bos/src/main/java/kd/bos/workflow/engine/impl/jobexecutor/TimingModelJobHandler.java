/*
 * Runs a timing model when its job fires, but only if the execution is still at the node the job
 * was created for. The timing type in the JSON configuration selects an ITimingProcessor from
 * TimingFactory, and TimingModelUtil runs that processor against the execution and the job's
 * element id.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.timing.ITimingProcessor;
import kd.bos.workflow.engine.timing.TimingFactory;
import kd.bos.workflow.engine.timing.TimingModelUtil;

/**
 * a job handler that execute the timing model .
 * 
 *
 */
public class TimingModelJobHandler extends AbstractJobHandler {

	/** job type */
	public static final String TYPE = "async-timing";
	private final Log log = LogFactory.getLog(this.getClass());

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public void execute(JobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {
		// Returns early when executionExist reports that the execution is gone, so the checks
		// below always have an execution.
		if (!executionExist(execution, job)) {
			return;
		}
		String elementId = job.getElementId();
		// A job may be stale. For example, if the job's element is "UserTask1" but the execution
		// has moved to "UserTask2", the mismatch is logged and stored on the job, and the timing
		// is not run.
		if (!elementId.equals(execution.getCurrentActivityId())) {
			String msg = String.format(ResManager.loadKDString(
					"当前节点为 %s，与 Job中节点 %s 不一致，可能被跳转，不做任何处理！",
					"TimingModelJobHandler_1", "bos-wf-engine", new Object[0]),
					execution.getCurrentActivityId(), elementId);
			log.info(msg);
			job.setExceptionMessage(msg);
			return;
		}
		@SuppressWarnings("unchecked")
		Map<String, Object> config = SerializationUtils.fromJsonString(configuration, Map.class);
		String type = (String) config.get("timingType");
		ITimingProcessor processor = TimingFactory.getTimingOperateProcessor(type);
		// An unknown timing type gives a null processor. That case is only logged; no exception is
		// thrown.
		if (processor != null) {
			TimingModelUtil.execute(processor, commandContext, execution, elementId);
		} else {
			log.error("The processor is null! Configuration: " + configuration);
		}
	}

}
