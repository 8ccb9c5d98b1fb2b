package kd.bos.workflow.engine.impl.persistence.entity.job;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;


public class SuspendedJobEntityImpl extends AbstractEntity implements SuspendedJobEntity {

    private static final long serialVersionUID = 1L;

    public SuspendedJobEntityImpl() {
    }

    public SuspendedJobEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_suspendedjob";
    }

    @Override
    public String getJobHandlerType() {
        return dynamicObject.getString("jobHandlerType");
    }

    @Override
    public void setExceptionMessage(String exceptionMessage) {
        dynamicObject.set("exceptionMessage", exceptionMessage);
    }

    @Override
    public void setRetries(int retries) {
        dynamicObject.set("retries", retries);
    }
}
