package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;


public interface EventSubscriptionEntityManager extends EntityManager<EventSubscriptionEntity> {

    void createSignalEventSubscription();

    void eventReceived(EventSubscriptionEntity eventSubscriptionEntity, Map<String,Object> p1, boolean p2);

    Long findCompensateEventSubscriptionsByProcessInstanceIdAndActivityId(Long p0, String p1);

    Long findCompensateEventSubscriptionsByProcessInstanceIdPksAndActivityId(Long p0, List<String> p1, String p2);

    List<EventSubscriptionEntity> findMessageEventSubscriptionsByBusinessKey(String p0, String p1);

    void insertWaitEventSubscription(ExecutionEntity executionEntity, String p1, String p2);
}
