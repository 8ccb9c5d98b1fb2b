/*
 * Contract for a deployment record that holds a name and a creation date, plus the list of process
 * definitions collected as it is deployed.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.Date;
import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * 一次部署：名称、时间，以及部署出的流程定义。
 */
public interface DeploymentEntity extends Entity {

    String getName();

    void setName(String name);

    Date getCreateDate();

    void setCreateDate(Date createDate);

    /** 记下本次部署出的流程定义 */
    void addDeployedArtifact(ProcessDefinitionEntity processDefinitionEntity);

    List<ProcessDefinitionEntity> getDeployedArtifacts();
}
