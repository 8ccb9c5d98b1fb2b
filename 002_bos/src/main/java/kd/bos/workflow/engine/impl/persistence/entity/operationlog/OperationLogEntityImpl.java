package kd.bos.workflow.engine.impl.persistence.entity.operationlog;

import kd.bos.dataentity.entity.ILocaleString;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;


public class OperationLogEntityImpl extends AbstractEntity implements OperationLogEntity {

    private static final long serialVersionUID = 1L;

    public OperationLogEntityImpl() {
    }

    public OperationLogEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_operationlog";
    }

    @Override
    public String getAssigneeId() {
        return dynamicObject.getString("assigneeId");
    }

    @Override
    public Long getProcInstId() {
        return normalizeId(dynamicObject.getLong("procInstId"));
    }

    @Override
    public String getType() {
        return dynamicObject.getString("type");
    }

    @Override
    public void setActivityId(String activityId) {
        dynamicObject.set("activityId", activityId);
    }

    @Override
    public void setActivityName(ILocaleString activityName) {
        dynamicObject.set("activityName", activityName);
    }

    @Override
    public void setAssignee(ILocaleString assignee) {
        dynamicObject.set("assignee", assignee);
    }

    @Override
    public void setAssigneeId(String assigneeId) {
        dynamicObject.set("assigneeId", assigneeId);
    }

    @Override
    public void setOpinion(ILocaleString opinion) {
        dynamicObject.set("opinion", opinion);
    }

    @Override
    public void setOwnerId(Long ownerId) {
        dynamicObject.set("ownerId", ownerId);
    }

    @Override
    public void setProcInstId(Long procInstId) {
        dynamicObject.set("procInstId", procInstId);
    }

    @Override
    public void setTaskId(Long taskId) {
        dynamicObject.set("taskId", taskId);
    }

    @Override
    public void setType(String type) {
        dynamicObject.set("type", type);
    }
}
