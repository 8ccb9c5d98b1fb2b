package kd.bos.workflow.engine.repository;

/**
 * A process model as designed; publishing it deploys a new process definition.
 */
public interface Model {

    Long getId();
}
