/*
 * Keeps the name on a wf_deployment dynamic object. Deployed process definitions sit only in a
 * transient in-memory list that is never written to that object.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class DeploymentEntityImpl extends AbstractEntity implements DeploymentEntity {

    private static final long serialVersionUID = 1L;

    private transient List<ProcessDefinitionEntity> deployedArtifacts;

    public DeploymentEntityImpl() {
    }

    public DeploymentEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_deployment";
    }

    @Override
    public String getName() {
        return dynamicObject.getString("name");
    }

    @Override
    public void setName(String name) {
        dynamicObject.set("name", name);
    }

    @Override
    public void addDeployedArtifact(ProcessDefinitionEntity processDefinitionEntity) {
        if (deployedArtifacts == null) {
            deployedArtifacts = new ArrayList<>();
        }
        // There is no duplicate check, so adding the same definition twice lists it twice.
        deployedArtifacts.add(processDefinitionEntity);
    }

    @Override
    public List<ProcessDefinitionEntity> getDeployedArtifacts() {
        // Until an artifact is added, each call returns a fresh empty list, so anything added to
        // that list is lost. After the first add, the live list is returned.
        return deployedArtifacts == null ? new ArrayList<>() : deployedArtifacts;
    }
}
