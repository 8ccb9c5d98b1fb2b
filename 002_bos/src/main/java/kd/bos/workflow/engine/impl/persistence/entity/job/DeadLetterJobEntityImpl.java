package kd.bos.workflow.engine.impl.persistence.entity.job;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;


public class DeadLetterJobEntityImpl extends AbstractEntity implements DeadLetterJobEntity {

    private static final long serialVersionUID = 1L;

    public DeadLetterJobEntityImpl() {
    }

    public DeadLetterJobEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_deadletterjob";
    }

    @Override
    public Long getExecutionId() {
        return normalizeId(dynamicObject.getLong("executionId"));
    }

    @Override
    public Long getProcessInstanceId() {
        return normalizeId(dynamicObject.getLong("processInstanceId"));
    }

    @Override
    public void setExceptionStackMessage(String exceptionStackMessage) {
        dynamicObject.set("exceptionStackMessage", exceptionStackMessage);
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
