/*
 * Stores the event-log entry in a wf_evtlog dynamic object, with each accessor reading or writing
 * one same-named key on the inherited dynamicObject. Ids pass through normalizeId on the way out,
 * strings and the time stamp come back through typed getters, and setters do nothing but the
 * write. businessKey is the key EventLogEntryEntityManagerImpl deletes by.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.Date;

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
        // Also the entity name of EventLogEntryEntityManagerImpl, which returns this class as its
        // managed entity class.
        return "wf_evtlog";
    }

    @Override
    public String getBillNo() {
        // The entry keeps both billNo and businessKey; only businessKey is used by the manager's
        // delete.
        return dynamicObject.getString("billNo");
    }

    @Override
    public String getElementId() {
        return dynamicObject.getString("elementId");
    }

    @Override
    public Long getJobId() {
        // normalizeId is also applied to executionId, processDefinitionId, processInstanceId and
        // taskId below.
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

    @Override
    public void setBusinessKey(String businessKey) {
        dynamicObject.set("businessKey", businessKey);
    }

    @Override
    public void setData(String data) {
        // data is an opaque string here; nothing in this class parses or checks it, so the format
        // is up to the writer.
        dynamicObject.set("data", data);
    }

    @Override
    public void setExecutionId(Long executionId) {
        dynamicObject.set("executionId", executionId);
    }

    @Override
    public void setProcessDefinitionId(Long processDefinitionId) {
        dynamicObject.set("processDefinitionId", processDefinitionId);
    }

    @Override
    public void setProcessInstanceId(Long processInstanceId) {
        dynamicObject.set("processInstanceId", processInstanceId);
    }

    @Override
    public void setTaskId(Long taskId) {
        dynamicObject.set("taskId", taskId);
    }

    @Override
    public void setTimeStamp(Date timeStamp) {
        // The time stamp is whatever Date the caller passes; nothing here fills it in.
        dynamicObject.set("timeStamp", timeStamp);
    }

    @Override
    public String getType() {
        return dynamicObject.getString("type");
    }

    @Override
    public String getBusinessKey() {
        return dynamicObject.getString("businessKey");
    }

    @Override
    public String getData() {
        return dynamicObject.getString("data");
    }

    @Override
    public Long getExecutionId() {
        return normalizeId(dynamicObject.getLong("executionId"));
    }

    @Override
    public Long getProcessDefinitionId() {
        return normalizeId(dynamicObject.getLong("processDefinitionId"));
    }

    @Override
    public Long getProcessInstanceId() {
        return normalizeId(dynamicObject.getLong("processInstanceId"));
    }

    @Override
    public Long getTaskId() {
        return normalizeId(dynamicObject.getLong("taskId"));
    }

    @Override
    public Date getTimeStamp() {
        return dynamicObject.getDate("timeStamp");
    }

    @Override
    public void setBillNo(String billNo) {
        dynamicObject.set("billNo", billNo);
    }
}
