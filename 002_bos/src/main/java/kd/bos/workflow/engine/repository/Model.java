package kd.bos.workflow.engine.repository;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * A process model as designed; publishing it deploys a new process definition version.
 */
public interface Model {

    Long getId();

    ILocaleString getName();

    String getKey();

    void setKey(String key);

    String getCategory();

    void setCategory(String category);

    /** The version last published ("0001", "0002"...). */
    String getVersion();

    /**
     * Zero-padded text sorts in version order only while every version has the same width.
     */
    void setVersion(String version);

    Long getDeploymentId();

    void setDeploymentId(Long deploymentId);
}
