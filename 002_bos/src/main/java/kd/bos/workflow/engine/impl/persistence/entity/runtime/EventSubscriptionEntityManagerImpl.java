/*
 * Persistence manager for wf_eventsubscr that turns each row into a subscription class chosen by
 * its eventType and handles event delivery. Wait subscriptions are inserted with operation set to
 * their event name, so the business-key lookup by operation finds them. Compensation lookups
 * filter on the compensate type. Delivering an event either starts a new process instance or
 * resumes the waiting execution, and resuming needs an active Context because it plans the
 * continuation on Context.getAgenda().
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class EventSubscriptionEntityManagerImpl extends AbstractEntityManager<EventSubscriptionEntity> implements EventSubscriptionEntityManager {

    public EventSubscriptionEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public String getEntityName() {
        return "wf_eventsubscr";
    }

    @Override
    public Class<? extends EventSubscriptionEntity> getManagedEntityClass() {
        return EventSubscriptionEntityImpl.class;
    }

    /**
     * Stored eventType values. newEntity compares them with String.equals, so any other spelling
     * falls back to the plain subscription class.
     */
    public static final String TYPE_SIGNAL = "signal";
    public static final String TYPE_COMPENSATE = "compensate";
    public static final String TYPE_MESSAGE = "message";
    public static final String TYPE_WAIT = "wait";

    /** 按事件类型给出对应的订阅实体 */
    @Override
    protected EventSubscriptionEntity newEntity(DynamicObject dynamicObject) {
        // A null record gives a null type, which matches no constant and reaches the last branch.
        // For example, "compensate" yields CompensateEventSubscriptionEntityImpl, while "message"
        // or "wait" yield EventSubscriptionEntityImpl.
        String type = dynamicObject == null ? null : dynamicObject.getString("eventType");
        if (TYPE_SIGNAL.equals(type)) {
            return new SignalEventSubscriptionEntityImpl(dynamicObject);
        }
        if (TYPE_COMPENSATE.equals(type)) {
            return new CompensateEventSubscriptionEntityImpl(dynamicObject);
        }
        // A null record gets the no-argument constructor rather than a wrapper around null.
        return dynamicObject == null ? new EventSubscriptionEntityImpl() : new EventSubscriptionEntityImpl(dynamicObject);
    }

    @Override
    public SignalEventSubscriptionEntity createSignalEventSubscription() {
        // Built with new rather than create(). eventType is set here so that a later read through
        // newEntity yields the signal class again.
        SignalEventSubscriptionEntity entity = new SignalEventSubscriptionEntityImpl();
        entity.setEventType(TYPE_SIGNAL);
        return entity;
    }

    /**
     * 事件到达：载荷写入订阅所在执行的变量，执行回到订阅的节点继续，订阅随即删除。
     * 引擎没有独立的事件作业，async 时同样在本命令的议程中继续。
     */
    @Override
    public void eventReceived(EventSubscriptionEntity subscription, Map<String, Object> payload, boolean async) {
        // 流程定义的开始事件订阅（没有执行）：发起新的流程实例，订阅留给后续的发起
        if (WfUtils.isEmpty(subscription.getExecutionId()) && WfUtils.isNotEmpty(subscription.getProcessDefinitionId())) {
            // Passes the definition id and the subscription's activity id as the start point, with
            // the payload as given, null included.
            getProcessEngineConfiguration().getProcessInstanceHelper().createAndStartProcessInstance(
                    subscription.getProcessDefinitionId(), subscription.getActivityId(), payload);
            return;
        }
        ExecutionEntity execution = getExecutionEntityManager().findById(subscription.getExecutionId());
        // Deleted before the null check, so a subscription whose execution no longer exists is
        // still removed.
        delete(subscription);
        if (execution == null) {
            return;
        }
        // A null or empty payload skips setVariables and leaves the execution's variables as they
        // are; otherwise, for example, {approved=true} is written to the execution.
        if (payload != null && !payload.isEmpty()) {
            execution.setVariables(payload);
        }
        if (WfUtils.isNotEmpty(subscription.getActivityId())) {
            // Looks up the element by definition, instance and activity id; if none is found, the
            // execution keeps its current element and continues from there.
            FlowElement element = ProcessDefinitionUtil.getFlowElement(execution.getProcessDefinitionId(),
                    execution.getProcessInstanceId(), subscription.getActivityId());
            if (element != null) {
                execution.setCurrentFlowElement(element);
            }
        }
        // Only queues the continuation on the current command's agenda; it is not run inside this
        // call.
        Context.getAgenda().planContinueProcessOperation(execution);
    }

    @Override
    public List<CompensateEventSubscriptionEntity> findCompensateEventSubscriptionsByProcessInstanceIdAndActivityId(
            Long processInstanceId, String activityId) {
        List<CompensateEventSubscriptionEntity> result = new ArrayList<>();
        // Filters on instance, activity and eventType compensate. The cast below holds when rows
        // come back through newEntity, which builds CompensateEventSubscriptionEntityImpl for that
        // type.
        for (EventSubscriptionEntity e : findByQueryFilters(new QFilter[] {
                new QFilter("processInstanceId", "=", processInstanceId), new QFilter("activityId", "=", activityId),
                new QFilter("eventType", "=", TYPE_COMPENSATE) })) {
            result.add((CompensateEventSubscriptionEntity) e);
        }
        return result;
    }

    @Override
    public List<EventSubscriptionEntity> findCompensateEventSubscriptionsByProcessInstanceIdPksAndActivityId(
            Long processInstanceId, List<String> businessKeys, String activityId) {
        // Same filters as the previous finder plus businesskey in the given list, and it returns
        // the plain interface type without casting.
        return findByQueryFilters(new QFilter[] { new QFilter("processInstanceId", "=", processInstanceId),
                new QFilter("activityId", "=", activityId), new QFilter("businesskey", "in", businessKeys),
                new QFilter("eventType", "=", TYPE_COMPENSATE) });
    }

    @Override
    public List<EventSubscriptionEntity> findMessageEventSubscriptionsByBusinessKey(String businessKey, String operation) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("businesskey", "=", businessKey));
        // Matches both message and wait rows, so subscriptions made by insertWaitEventSubscription
        // are found here too.
        filters.add(new QFilter("eventType", "in", new String[] { TYPE_MESSAGE, TYPE_WAIT }));
        // When WfUtils.isNotEmpty rejects operation, no operation filter is added and every
        // message or wait subscription for the key is returned. For example, ("BILL-1", "audit")
        // narrows the result to rows whose operation is audit.
        if (WfUtils.isNotEmpty(operation)) {
            filters.add(new QFilter("operation", "=", operation));
        }
        return findByQueryFilters(filters.toArray(new QFilter[0]));
    }

    /** 执行在等待节点上等待事件 eventName（如单据操作） */
    @Override
    public EventSubscriptionEntity insertWaitEventSubscription(ExecutionEntity execution, String activityId, String eventName) {
        // All fields are set before insert, so the row is written once with its values in place.
        EventSubscriptionEntity entity = create();
        entity.setEventType(TYPE_WAIT);
        entity.setEventName(eventName);
        // operation repeats eventName, so findMessageEventSubscriptionsByBusinessKey(businessKey,
        // eventName) matches this row.
        entity.setOperation(eventName);
        entity.setActivityId(activityId);
        entity.setExecutionId(execution.getId());
        entity.setProcessInstanceId(execution.getProcessInstanceId());
        entity.setProcessDefinitionId(execution.getProcessDefinitionId());
        // Instance, definition and business key are copied from the execution, so the row follows
        // whatever the execution holds at this moment.
        entity.setBusinesskey(execution.getBusinessKey());
        insert(entity);
        return entity;
    }
}
