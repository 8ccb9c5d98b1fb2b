package kd.bos.workflow.engine.repository;

import java.util.Date;

import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;

/**
 * Collects the resources of a deployment (the models to publish) and deploys them, which turns
 * each model into a new process definition version.
 */
public interface DeploymentBuilder {

    /**
     * Adds a model's stored definition as a resource of the deployment.
     *
     * @param resourceName name of the resource, e.g. "&lt;model key&gt;.bpmn20.json"
     * @param modelId the model the text comes from
     * @param resource the stored resource holding the model's definition (JSON)
     */
    DeploymentBuilder addString(String resourceName, Long modelId, ResourceEntity resource);

    /**
     * name and the activate methods return the builder as well, so the calls can be chained and
     * finished with deploy().
     */
    DeploymentBuilder name(String name);

    /** The deployed definitions are active at once. */
    DeploymentBuilder activateProcessDefinitions();

    /** The deployed definitions become active at the given date. */
    DeploymentBuilder activateProcessDefinitionsOn(Date date);

    /** Deploys and returns the deployment id. */
    Long deploy();
}
