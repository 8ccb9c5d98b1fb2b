/*
 * Backs a participant record with a dynamic object of type wf_participant. Accessors read and
 * write its properties by name and keep no copies of the values. The only field of its own is a
 * transient task reference, which this class only reads. Most id getters pass the stored long
 * through normalizeId, except the parent task id.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class IdentityLinkEntityImpl extends AbstractEntity implements IdentityLinkEntity {

    private static final long serialVersionUID = 1L;
    /**
     * Transient, so it is not serialized and is null after deserialization; getTaskId is
     * unaffected.
     */
    private transient TaskEntity task;

    public IdentityLinkEntityImpl() {
    }

    /**
     * Wraps an existing dynamic object, so getters return its current property values.
     */
    public IdentityLinkEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        // Names the dynamic object type whose properties the accessors below read and write.
        return "wf_participant";
    }

    @Override
    public Long getCompositeTaskId() {
        // Each id getter goes through normalizeId instead of returning the raw long.
        return normalizeId(dynamicObject.getLong("compositeTaskId"));
    }

    @Override
    public Long getDelegateId() {
        return normalizeId(dynamicObject.getLong("delegateId"));
    }

    @Override
    public Boolean getIsPublic() {
        return dynamicObject.getBoolean("isPublic");
    }

    @Override
    public Long getOwnerId() {
        return normalizeId(dynamicObject.getLong("ownerId"));
    }

    @Override
    public Long getParenttaskid() {
        // Unlike the other id getters, this one skips normalizeId: if no value is stored it
        // returns null, otherwise the raw long, including 0.
        Object v = dynamicObject.get("parenttaskid");
        return v == null ? null : dynamicObject.getLong("parenttaskid");
    }

    @Override
    public Long getProcessDefId() {
        return normalizeId(dynamicObject.getLong("processDefId"));
    }

    @Override
    public Long getProcessInstanceId() {
        return normalizeId(dynamicObject.getLong("processInstanceId"));
    }

    @Override
    public TaskEntity getTask() {
        // Returns the in-memory field as it is; nothing here loads the task by taskId.
        return this.task;
    }

    @Override
    public Long getTaskId() {
        return normalizeId(dynamicObject.getLong("taskId"));
    }

    @Override
    public ILocaleString getTransferOpinion() {
        return dynamicObject.getLocaleString("transferOpinion");
    }

    @Override
    public ILocaleString getTrustName() {
        return dynamicObject.getLocaleString("trustName");
    }

    @Override
    public String getType() {
        return dynamicObject.getString("type");
    }

    @Override
    public Long getUserId() {
        return normalizeId(dynamicObject.getLong("userId"));
    }

    @Override
    public ILocaleString getUserName() {
        return dynamicObject.getLocaleString("userName");
    }

    @Override
    public ILocaleString getUserNameFormatter() {
        return dynamicObject.getLocaleString("userNameFormatter");
    }

    @Override
    public Boolean isDisplay() {
        return dynamicObject.getBoolean("display");
    }

    @Override
    public void setCompositeTaskId(Long compositeTaskId) {
        dynamicObject.set("compositeTaskId", compositeTaskId);
    }

    @Override
    public void setCurrentSubject(ILocaleString currentSubject) {
        dynamicObject.set("currentSubject", currentSubject);
    }

    @Override
    public void setDelegateId(Long delegateId) {
        dynamicObject.set("delegateId", delegateId);
    }

    @Override
    public void setDisplay(Boolean display) {
        dynamicObject.set("display", display);
    }

    @Override
    public void setIsPublic(boolean isPublic) {
        // The primitive is autoboxed when stored, so the property always gets true or false from
        // this setter.
        dynamicObject.set("isPublic", isPublic);
    }

    @Override
    public void setOwnerId(Long ownerId) {
        dynamicObject.set("ownerId", ownerId);
    }

    @Override
    public void setPriority(Integer priority) {
        dynamicObject.set("priority", priority);
    }

    @Override
    public void setTaskId(Long taskId) {
        dynamicObject.set("taskId", taskId);
    }

    @Override
    public void setTransferOpinion(ILocaleString transferOpinion) {
        dynamicObject.set("transferOpinion", transferOpinion);
    }

    @Override
    public void setTrustName(ILocaleString trustName) {
        dynamicObject.set("trustName", trustName);
    }

    @Override
    public void setTrustNameFormat(ILocaleString trustNameFormat) {
        // Stored and read back under trustNameFormat, separate from the trustName property.
        dynamicObject.set("trustNameFormat", trustNameFormat);
    }

    @Override
    public ILocaleString getTrustNameFormat() {
        return dynamicObject.getLocaleString("trustNameFormat");
    }

    @Override
    public ILocaleString getCurrentSubject() {
        return dynamicObject.getLocaleString("currentSubject");
    }

    @Override
    public Integer getPriority() {
        // Reads back, through getInt, the property that setPriority writes.
        return dynamicObject.getInt("priority");
    }

    @Override
    public void setUserName(ILocaleString userName) {
        dynamicObject.set("userName", userName);
    }

    @Override
    public void setType(String type) {
        dynamicObject.set("type", type);
    }

    @Override
    public void setUserId(Long userId) {
        dynamicObject.set("userId", userId);
    }

    @Override
    public void setUserNameFormatter(ILocaleString userNameFormatter) {
        dynamicObject.set("userNameFormatter", userNameFormatter);
    }

    @Override
    public void setParenttaskid(Long parenttaskid) {
        // Storing null here makes getParenttaskid report null.
        dynamicObject.set("parenttaskid", parenttaskid);
    }

    @Override
    public void setProcessDefId(Long processDefId) {
        dynamicObject.set("processDefId", processDefId);
    }

    @Override
    public void setProcessInstanceId(Long processInstanceId) {
        // Stored as given; the getter then passes it through normalizeId.
        dynamicObject.set("processInstanceId", processInstanceId);
    }
}
