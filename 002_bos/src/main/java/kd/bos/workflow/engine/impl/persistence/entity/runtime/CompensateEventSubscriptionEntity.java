package kd.bos.workflow.engine.impl.persistence.entity.runtime;

/**
 * 补偿事件订阅
 */
public interface CompensateEventSubscriptionEntity extends EventSubscriptionEntity {
}
