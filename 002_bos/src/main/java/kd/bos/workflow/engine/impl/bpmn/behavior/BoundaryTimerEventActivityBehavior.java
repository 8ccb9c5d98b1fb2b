/*
 * Turns a timer boundary event into a stored timer job. execute builds the job from the boundary
 * event's execution and the due time worked out by dueDate, then inserts it. A time date takes
 * precedence over a duration, and a timer with neither fails at execute before any job is stored.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.Date;
import java.util.HashMap;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.bpmn.model.BoundaryEvent;
import kd.bos.workflow.bpmn.model.TimerEventDefinition;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.jobexecutor.AsyncTriggerJobHandler;
import kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.exception.WFException;

/**
 * Timer boundary event: a timer job is stored for its due time (a date, or a duration such as
 * "PT30M" from now); when it is due the job triggers the boundary event's execution.
 */
public class BoundaryTimerEventActivityBehavior extends BoundaryEventActivityBehavior {

    private static final long serialVersionUID = 1L;

    protected BoundaryEvent boundaryEvent;
    protected TimerEventDefinition timerEventDefinition;

    public BoundaryTimerEventActivityBehavior(BoundaryEvent boundaryEvent, TimerEventDefinition timerEventDefinition,
        boolean interrupting) {
        super(interrupting);
        this.boundaryEvent = boundaryEvent;
        this.timerEventDefinition = timerEventDefinition;
    }

    @Override
    public void execute(DelegateExecution execution) {
        CommandContext commandContext = Context.getCommandContext();
        ExecutionEntity executionEntity = (ExecutionEntity)execution;
        // The engine clock is used rather than the system time, so both the due time and the
        // create date follow whatever clock the engine configuration supplies.
        Date now = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
        TimerJobEntity timerJob = commandContext.getTimerJobEntityManager().create();
        timerJob.setJobType("timer");
        timerJob.setJobHandlerType(AsyncTriggerJobHandler.TYPE);
        // The handler configuration is an empty JSON object.
        timerJob.setJobHandlerConfiguration(SerializationUtils.toJsonString(new HashMap<String, Object>()));
        // The job points at the boundary event's own execution, so when it fires, that execution
        // is the one triggered.
        timerJob.setExecutionId(executionEntity.getId());
        timerJob.setProcessInstanceId(executionEntity.getProcessInstanceId());
        timerJob.setProcessDefinitionId(executionEntity.getProcessDefinitionId());
        timerJob.setBusinessKey(executionEntity.getBusinessKey());
        timerJob.setEntityNumber(executionEntity.getEntityNumber());
        timerJob.setElementId(boundaryEvent.getId());
        // The due time is computed from the same now that is stored as the create date.
        timerJob.setDuedate(dueDate(now));
        // The retry count comes from the engine's async executor setting.
        timerJob.setRetries(commandContext.getProcessEngineConfiguration().getAsyncExecutorNumberOfRetries());
        timerJob.setCreateDate(now);
        commandContext.getTimerJobEntityManager().insert(timerJob);
    }

    protected Date dueDate(Date now) {
        String timeDate = timerEventDefinition.getTimeDate();
        if (timeDate != null && !timeDate.trim().isEmpty()) {
            // A non-blank time date wins even when a duration is also set. It must be an ISO-8601
            // date-time with an offset; anything else makes OffsetDateTime.parse throw
            // DateTimeParseException.
            return Date.from(OffsetDateTime.parse(timeDate.trim()).toInstant());
        }
        String timeDuration = timerEventDefinition.getTimeDuration();
        if (timeDuration != null && !timeDuration.trim().isEmpty()) {
            // A duration is added to now: with PT30M, a timer created at 10:00 becomes due at
            // 10:30. A malformed value makes Duration.parse throw.
            return new Date(now.getTime() + Duration.parse(timeDuration.trim()).toMillis());
        }
        // Neither value is set, so execute fails with this exception before the job is inserted.
        throw new WFException(String.format("timer boundary event [%s] has no time date or duration", boundaryEvent.getId()));
    }
}
