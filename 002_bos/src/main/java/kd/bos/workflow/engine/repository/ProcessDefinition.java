package kd.bos.workflow.engine.repository;

/**
 * A deployed (published) version of a process model, from which instances are started.
 */
public interface ProcessDefinition {

    /**
     * Only the id is exposed here.
     */
    Long getId();
}
