package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;


public class WorksTransferLogEntityImpl extends AbstractEntity implements WorksTransferLogEntity {

    private static final long serialVersionUID = 1L;

    public WorksTransferLogEntityImpl() {
    }

    public WorksTransferLogEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_workstransferlog";
    }
}
