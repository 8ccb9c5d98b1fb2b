/*
 * Implements the operation log on top of a wf_operationlog dynamic object. Each accessor shown
 * reads or writes one property of the same name on the inherited dynamicObject, so the class keeps
 * no state of its own. Long ids are read through normalizeId, plain strings through getString and
 * localized text through getLocaleString, and setters store the value as given.
 */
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
        // Names the dynamic object type this entity wraps; OperationLogEntityManagerImpl uses the
        // same string as its entity name.
        return "wf_operationlog";
    }

    @Override
    public String getAssigneeId() {
        return dynamicObject.getString("assigneeId");
    }

    @Override
    public Long getProcInstId() {
        // Long ids go through the inherited normalizeId rather than returning getLong directly, as
        // do ownerId and taskId below; setters store the Long as given, null included.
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
        // Property keys are plain strings, so a key that does not match the wf_operationlog type
        // is not caught by the compiler.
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

    @Override
    public void setNote(ILocaleString note) {
        dynamicObject.set("note", note);
    }

    @Override
    public void setOwner(ILocaleString owner) {
        dynamicObject.set("owner", owner);
    }

    @Override
    public String getActivityId() {
        return dynamicObject.getString("activityId");
    }

    @Override
    public ILocaleString getActivityName() {
        // Localized values come back as ILocaleString, the same type the matching setters take.
        return dynamicObject.getLocaleString("activityName");
    }

    @Override
    public ILocaleString getAssignee() {
        return dynamicObject.getLocaleString("assignee");
    }

    @Override
    public ILocaleString getOpinion() {
        return dynamicObject.getLocaleString("opinion");
    }

    @Override
    public Long getOwnerId() {
        return normalizeId(dynamicObject.getLong("ownerId"));
    }

    @Override
    public Long getTaskId() {
        return normalizeId(dynamicObject.getLong("taskId"));
    }

    @Override
    public ILocaleString getNote() {
        return dynamicObject.getLocaleString("note");
    }

    @Override
    public ILocaleString getOwner() {
        return dynamicObject.getLocaleString("owner");
    }
}
