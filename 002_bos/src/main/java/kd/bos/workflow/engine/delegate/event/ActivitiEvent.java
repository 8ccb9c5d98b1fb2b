package kd.bos.workflow.engine.delegate.event;

/**
 * An event dispatched by the engine to the registered ActivitiEventListeners.
 */
public interface ActivitiEvent {

    ActivitiEventType getType();

    /**
     * Each id and the business key may be null when the builder had nothing to fill them from.
     */
    Long getExecutionId();

    Long getProcessInstanceId();

    Long getProcessDefinitionId();

    String getBusinessKey();
}
