package kd.bos.workflow.engine.impl.persistence.entity.runtime;

/**
 * 信号事件订阅
 */
public interface SignalEventSubscriptionEntity extends EventSubscriptionEntity {
}
