/*
 * An event job entity backed by a dynamic object of type evt_job, with each event field stored
 * under a property of the same name.
 */
package kd.bos.bec.engine.persistence.job;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.job.AbstractJobEntityImpl;

public class EvtJobEntityImpl extends AbstractJobEntityImpl implements EvtJobEntity {

    private static final long serialVersionUID = 1L;

    public EvtJobEntityImpl() {
    }

    public EvtJobEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        // This must match the evt_job name that the local job strategy queries and deletes by.
        return "evt_job";
    }

    @Override
    public String getBizKey() {
        return dynamicObject.getString("bizKey");
    }

    @Override
    public void setBizKey(String bizKey) {
        dynamicObject.set("bizKey", bizKey);
    }

    @Override
    public Long getRootEventInstId() {
        // The value is checked for null first, so an unset id reads as null instead of going
        // through getLong.
        return dynamicObject.get("rootEventInstId") == null ? null : dynamicObject.getLong("rootEventInstId");
    }

    @Override
    public void setRootEventInstId(Long rootEventInstId) {
        dynamicObject.set("rootEventInstId", rootEventInstId);
    }

    @Override
    public Long getEventId() {
        return dynamicObject.get("eventId") == null ? null : dynamicObject.getLong("eventId");
    }

    @Override
    public void setEventId(Long eventId) {
        dynamicObject.set("eventId", eventId);
    }

    @Override
    public String getSrcTraceId() {
        return dynamicObject.getString("srcTraceId");
    }

    @Override
    public void setSrcTraceId(String srcTraceId) {
        dynamicObject.set("srcTraceId", srcTraceId);
    }
}
