package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;


public class EventLogEntryEntityImpl extends AbstractEntity implements EventLogEntryEntity {

    private static final long serialVersionUID = 1L;

    public EventLogEntryEntityImpl() {
    }

    public EventLogEntryEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_evtlog";
    }

    @Override
    public String getBillNo() {
        return dynamicObject.getString("billNo");
    }

    @Override
    public String getElementId() {
        return dynamicObject.getString("elementId");
    }

    @Override
    public Long getJobId() {
        return normalizeId(dynamicObject.getLong("jobId"));
    }

    @Override
    public String getJobType() {
        return dynamicObject.getString("jobType");
    }

    @Override
    public void setElementId(String elementId) {
        dynamicObject.set("elementId", elementId);
    }

    @Override
    public void setJobId(Long jobId) {
        dynamicObject.set("jobId", jobId);
    }

    @Override
    public void setJobType(String jobType) {
        dynamicObject.set("jobType", jobType);
    }

    @Override
    public void setType(String type) {
        dynamicObject.set("type", type);
    }
}
