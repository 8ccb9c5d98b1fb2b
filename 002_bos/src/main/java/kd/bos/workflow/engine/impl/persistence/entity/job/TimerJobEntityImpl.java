package kd.bos.workflow.engine.impl.persistence.entity.job;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;


public class TimerJobEntityImpl extends AbstractEntity implements TimerJobEntity {

    private static final long serialVersionUID = 1L;

    public TimerJobEntityImpl() {
    }

    public TimerJobEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_timerjob";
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
