/*
 * Backs the transfer log fields with the wrapped DynamicObject of type wf_workstransferlog: each
 * setter writes its value under a property name, and the matching getter reads it back. Id getters
 * pass the stored number through normalizeId from the base class before returning it. The property
 * names used here must match the entity's metadata, or reads and writes fail on the type named by
 * getDynObjTypeName.
 */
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
        // Must equal the name the manager uses, wf_workstransferlog, so records built here and
        // records the manager queries are of the same type.
        return "wf_workstransferlog";
    }

    @Override
    public Long getOriginUserId() {
        // The stored value is read with getLong and then handed to normalizeId, so the caller gets
        // whatever that base method makes of the number.
        return normalizeId(dynamicObject.getLong("originUserId"));
    }

    @Override
    public void setOriginUserId(Long originUserId) {
        dynamicObject.set("originUserId", originUserId);
    }

    @Override
    public String getTransferUserIds() {
        // Returns the receivers exactly as stored; no splitting into separate ids is done here.
        return dynamicObject.getString("transferUserIds");
    }

    @Override
    public void setTransferUserIds(String transferUserIds) {
        dynamicObject.set("transferUserIds", transferUserIds);
    }

    @Override
    public Long getTaskId() {
        return normalizeId(dynamicObject.getLong("taskId"));
    }

    @Override
    public void setTaskId(Long taskId) {
        dynamicObject.set("taskId", taskId);
    }

    @Override
    public Long getProcessDefinitionId() {
        return normalizeId(dynamicObject.getLong("processDefinitionId"));
    }

    @Override
    public void setProcessDefinitionId(Long processDefinitionId) {
        dynamicObject.set("processDefinitionId", processDefinitionId);
    }

    @Override
    public Long getProcessInstanceId() {
        return normalizeId(dynamicObject.getLong("processInstanceId"));
    }

    @Override
    public void setProcessInstanceId(Long processInstanceId) {
        dynamicObject.set("processInstanceId", processInstanceId);
    }

    @Override
    public String getOpinion() {
        return dynamicObject.getString("opinion");
    }

    @Override
    public void setOpinion(String opinion) {
        dynamicObject.set("opinion", opinion);
    }

    @Override
    public String getType() {
        return dynamicObject.getString("type");
    }

    @Override
    public void setType(String type) {
        dynamicObject.set("type", type);
    }
}
