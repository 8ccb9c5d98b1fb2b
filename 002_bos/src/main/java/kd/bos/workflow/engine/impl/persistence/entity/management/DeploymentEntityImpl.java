package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;


public class DeploymentEntityImpl extends AbstractEntity implements DeploymentEntity {

    private static final long serialVersionUID = 1L;

    public DeploymentEntityImpl() {
    }

    public DeploymentEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_deployment";
    }
}
