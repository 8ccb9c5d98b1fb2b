/*
 * Resumes the executions that wait for an event. Subscriptions are looked up by event name when an
 * event number is given, and otherwise by the given execution id. Each subscription is handled in
 * one of two ways. Handled at once, the payload becomes the execution's variables, the
 * subscription is deleted and a trigger is planned on the agenda. Handled later, a "wait-event"
 * job is built from the subscription and scheduled with the job manager. One payload serves all
 * subscriptions of a call.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cmd.job.JobHandleStrategyFactory;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * An event has happened: every execution waiting for it (subscribed under the event number, or
 * the given execution only) receives the payload as variables and goes on, now or, when async,
 * in a "wait-event" job per subscription.
 */
public class WaitEventReceivedCmd implements Command<Void>, Serializable {

    private static final long serialVersionUID = 1L;
    private String eventNumber;
    private Long executionId;
    private Map<String, Object> payload;
    private boolean async;

    public WaitEventReceivedCmd(String eventNumber, Long executionId, Map<String, Object> payload, boolean async) {
        this.eventNumber = eventNumber;
        this.executionId = executionId;
        // A null payload becomes an empty map, so both paths can read it without checks; a given
        // map is kept as is, not copied.
        this.payload = payload == null ? new HashMap<>() : payload;
        this.async = async;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        List<EventSubscriptionEntity> subscriptions = commandContext.getEventSubscriptionEntityManager()
                .findByQueryFilters(new QFilter[] { eventNumber == null ? new QFilter("executionId", "=", executionId)
                        : new QFilter("eventName", "=", eventNumber) });
        for (EventSubscriptionEntity subscription : subscriptions) {
            // Skips subscriptions with no execution. With an event number, executionId is the
            // sender, so the sender's own subscription is skipped. Without an event number, that
            // id selected the subscriptions, so none is skipped for that reason.
            if (subscription.getExecutionId() == null || eventNumber != null && subscription.getExecutionId().equals(executionId)) {
                // The event's own sender is not one of its waiters.
                continue;
            }
            if (async) {
                planReceive(commandContext, subscription);
            } else {
                receive(commandContext, subscription);
            }
        }
        return null;
    }

    private void planReceive(CommandContext commandContext, EventSubscriptionEntity subscription) {
        // Copied so the extra keys go only into this job's configuration; a payload key named
        // "subscriptionId" or "eventNumber" is overwritten.
        Map<String, Object> config = new HashMap<>(payload);
        config.put("subscriptionId", subscription.getExecutionId());
        config.put("eventNumber", eventNumber);
        JobEntity job = commandContext.getJobEntityManager().create();
        job.setJobHandlerType("wait-event");
        job.setJobHandlerConfiguration(SerializationUtils.toJsonString(config));
        job.setExecutionId(subscription.getExecutionId());
        job.setProcessInstanceId(subscription.getProcessInstanceId());
        job.setProcessDefinitionId(subscription.getProcessDefinitionId());
        job.setBusinessKey(subscription.getBusinesskey());
        job.setElementId(subscription.getActivityId());
        job.setState(JobStateEnum.CREATED.getNumber());
        // The retry count and the creation time come from the engine configuration and its clock.
        job.setRetries(commandContext.getProcessEngineConfiguration().getAsyncExecutorNumberOfRetries());
        job.setSource(JobHandleStrategyFactory.getWFSource());
        job.setCreateDate(commandContext.getProcessEngineConfiguration().getClock().getCurrentTime());
        commandContext.getJobManager().scheduleAsyncJob(job);
    }

    private void receive(CommandContext commandContext, EventSubscriptionEntity subscription) {
        ExecutionEntity execution = commandContext.getExecutionEntityManager().findById(subscription.getExecutionId());
        // An execution that no longer exists is passed over, and its subscription is left in
        // place.
        if (execution == null) {
            return;
        }
        // The variables are set before the trigger is planned, so the resumed execution sees them.
        execution.setVariables(payload);
        commandContext.getEventSubscriptionEntityManager().delete(subscription);
        Context.getAgenda().planTriggerExecutionOperation(execution);
    }
}
