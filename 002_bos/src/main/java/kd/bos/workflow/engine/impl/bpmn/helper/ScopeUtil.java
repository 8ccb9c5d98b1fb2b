package kd.bos.workflow.engine.impl.bpmn.helper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.CompensateEventSubscriptionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * Scope helpers: compensation is thrown by handing each compensate subscription its event, the
 * latest subscription first (compensation undoes work in reverse order).
 */
public final class ScopeUtil {

    private ScopeUtil() {
    }

    public static void throwCompensationEvent(List<CompensateEventSubscriptionEntity> eventSubscriptions,
        ExecutionEntity execution, boolean async) {
        if (eventSubscriptions == null || eventSubscriptions.isEmpty()) {
            return;
        }
        List<CompensateEventSubscriptionEntity> ordered = new ArrayList<>(eventSubscriptions);
        // Ids grow with creation, so the highest id is the latest subscription.
        ordered.sort(Comparator.comparing(CompensateEventSubscriptionEntity::getId,
            Comparator.nullsLast(Comparator.reverseOrder())));
        EventSubscriptionEntityManager manager = Context.getCommandContext().getEventSubscriptionEntityManager();
        for (CompensateEventSubscriptionEntity subscription : ordered) {
            manager.eventReceived(subscription, null, async);
        }
    }
}
