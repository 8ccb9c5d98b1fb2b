package kd.bos.workflow.engine.impl.persistence.entity.job;

import kd.bos.dataentity.entity.ILocaleString;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;


public class FailedJobEntityImpl extends AbstractEntity implements FailedJobEntity {

    private static final long serialVersionUID = 1L;

    public FailedJobEntityImpl() {
    }

    public FailedJobEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_failedjob";
    }

    @Override
    public ILocaleString getElementName() {
        return dynamicObject.getLocaleString("elementName");
    }

    @Override
    public String getJobHandlerConfiguration() {
        return dynamicObject.getString("jobHandlerConfiguration");
    }

    @Override
    public String getKeyversion() {
        return dynamicObject.getString("keyversion");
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
