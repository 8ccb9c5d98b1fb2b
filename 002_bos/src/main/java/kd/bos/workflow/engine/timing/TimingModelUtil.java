package kd.bos.workflow.engine.timing;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.TimingModel;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.jobexecutor.TimingModelJobHandler;
import kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * Timing (定时) of nodes: a timer job of type "async-timing" is stored for the node's duration (a
 * number of days, hours or minutes from now); when due, the processor of the timing type runs.
 */
public final class TimingModelUtil {

    private static final Log logger = LogFactory.getLog(TimingModelUtil.class);

    public static final String TIMING_TYPE = "timingType";

    private TimingModelUtil() {
    }

    public static void asyncExecuteByTime(TimingModel timingModel, String timingType, CommandContext commandContext,
        ExecutionEntity execution) {
        // Engine clock, so the due date and the create date come from the same now.
        Date now = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
        Date dueDate = getDueDate(timingModel, commandContext, execution, now);
        Map<String, Object> config = new HashMap<>();
        // The timing type is stored as the job's handler configuration in JSON, e.g.
        // {"timingType":"waitTask"}.
        config.put(TIMING_TYPE, timingType);
        TimerJobEntity timerJob = commandContext.getTimerJobEntityManager().create();
        timerJob.setJobType("timer");
        timerJob.setJobHandlerType(TimingModelJobHandler.TYPE);
        timerJob.setJobHandlerConfiguration(SerializationUtils.toJsonString(config));
        timerJob.setExecutionId(execution.getId());
        timerJob.setProcessInstanceId(execution.getProcessInstanceId());
        timerJob.setProcessDefinitionId(execution.getProcessDefinitionId());
        timerJob.setBusinessKey(execution.getBusinessKey());
        timerJob.setEntityNumber(execution.getEntityNumber());
        // The node is the activity current when the job is scheduled.
        timerJob.setElementId(execution.getCurrentActivityId());
        timerJob.setDuedate(dueDate);
        timerJob.setRetries(commandContext.getProcessEngineConfiguration().getAsyncExecutorNumberOfRetries());
        timerJob.setCreateDate(now);
        commandContext.getTimerJobEntityManager().insert(timerJob);
        logger.info(String.format("timing job of [%s] for execution [%s] due at %s", timingType, execution.getId(), dueDate));
    }

    public static void execute(ITimingProcessor processor, CommandContext commandContext, ExecutionEntity execution,
        String elementId) {
        processor.execute(commandContext, execution, elementId);
    }

    /**
     * The due time: the node's duration from now, a number of days, hours or minutes ("1d", "2h", "45m"; a bare number
     * is minutes); now when it has none (the page saves an emptied one as "null").
     */
    protected static Date getDueDate(TimingModel timingModel, CommandContext commandContext, ExecutionEntity execution,
        Date now) {
        // String.valueOf turns a null duration into "null", which the next check treats as no
        // duration.
        String duration = String.valueOf(timingModel.getDuration()).trim();
        if (duration.isEmpty() || "null".equals(duration)) {
            return now;
        }
        // Unit by the last letter; everything not ending in d or h counts as minutes, "m" and bare
        // numbers alike.
        long unit = duration.endsWith("d") ? 86_400_000L : duration.endsWith("h") ? 3_600_000L : 60_000L;
        // One trailing unit letter is stripped and the rest multiplied, so decimals work: "1.5h"
        // is 1.5 × 3,600,000 = 5,400,000 ms, "2d" is 172,800,000 ms. longValue drops fractions of
        // a millisecond. A rest that is not a number makes BigDecimal throw NumberFormatException.
        return new Date(now.getTime() + new BigDecimal(duration.replaceFirst("[dhm]$", "")).multiply(BigDecimal.valueOf(unit)).longValue());
    }
}
