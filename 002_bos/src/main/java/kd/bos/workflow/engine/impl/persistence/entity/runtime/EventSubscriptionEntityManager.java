/*
 * Manager contract for event subscriptions. It covers creating signal subscriptions, inserting
 * wait subscriptions for an execution, finding compensation subscriptions by instance and activity
 * (optionally narrowed to business keys), finding message subscriptions by business key, and
 * delivering an event to a subscription.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * 事件订阅管理
 */
public interface EventSubscriptionEntityManager extends EntityManager<EventSubscriptionEntity> {

    /** 新建（未入库的）信号事件订阅 */
    SignalEventSubscriptionEntity createSignalEventSubscription();

    /**
     * payload may be null or empty; delivery to an execution then leaves the execution's variables
     * untouched.
     */
    void eventReceived(EventSubscriptionEntity eventSubscription, Map<String, Object> payload, boolean async);

    List<CompensateEventSubscriptionEntity> findCompensateEventSubscriptionsByProcessInstanceIdAndActivityId(Long processInstanceId,
            String activityId);

    List<EventSubscriptionEntity> findCompensateEventSubscriptionsByProcessInstanceIdPksAndActivityId(Long processInstanceId,
            List<String> businessKeys, String activityId);

    /** 业务主键上等待单据操作 operation 的订阅 */
    List<EventSubscriptionEntity> findMessageEventSubscriptionsByBusinessKey(String businessKey, String operation);

    EventSubscriptionEntity insertWaitEventSubscription(ExecutionEntity execution, String activityId, String eventName);
}
