package kd.bos.workflow.engine.runtime;

/**
 * A running process instance (the root execution of a started process).
 */
public interface ProcessInstance {

    /**
     * The id of the root execution that stands for this instance.
     */
    Long getId();

    Long getProcessDefinitionId();

    String getBusinessKey();
}
