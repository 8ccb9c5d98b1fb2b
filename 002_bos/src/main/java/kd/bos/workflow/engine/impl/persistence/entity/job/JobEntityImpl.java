package kd.bos.workflow.engine.impl.persistence.entity.job;

import kd.bos.dataentity.entity.DynamicObject;

public class JobEntityImpl extends AbstractJobEntityImpl implements JobEntity {

    private static final long serialVersionUID = 1L;

    public JobEntityImpl() {
    }

    public JobEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_job";
    }

    @Override
    public boolean isExclusive() {
        return dynamicObject.getBoolean("exclusive");
    }
}
