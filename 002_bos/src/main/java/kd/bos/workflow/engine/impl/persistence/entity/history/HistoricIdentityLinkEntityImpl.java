/*
 * Implements a historic participant record, stored in the wf_hiparticipant data type that
 * HistoricIdentityLinkEntityManagerImpl also queries. The record links a user and a participant
 * type to a task, a composite task, a parent task, a process instance and a definition. It also
 * carries owner and delegate ids, a transfer opinion, localized user and trust names with their
 * formatters, a subject, a priority, display and subscribe flags, an end time and a duration. Each
 * accessor reads or writes the wrapped dynamicObject under its field key. Nullable numbers use two
 * read paths: most ids go through normalizeId, while parenttaskid and durationInMillis check the
 * raw value for null first.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.Date;
import kd.bos.dataentity.entity.ILocaleString;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class HistoricIdentityLinkEntityImpl extends AbstractEntity implements HistoricIdentityLinkEntity {

    private static final long serialVersionUID = 1L;

    public HistoricIdentityLinkEntityImpl() {
    }

    public HistoricIdentityLinkEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_hiparticipant";
    }

    @Override
    public void setCompositeTaskId(Long compositeTaskId) {
        dynamicObject.set("compositeTaskId", compositeTaskId);
    }

    @Override
    public Long getCompositeTaskId() {
        return normalizeId(dynamicObject.getLong("compositeTaskId"));
    }

    /**
     * This class has no matching setter for the user flag. The value is only read from the stored
     * field.
     */
    @Override
    public boolean isUser() {
        return dynamicObject.getBoolean("user");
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
    public void setTaskId(Long taskId) {
        dynamicObject.set("taskId", taskId);
    }

    @Override
    public void setProcessInstanceId(Long processInstanceId) {
        dynamicObject.set("processInstanceId", processInstanceId);
    }

    @Override
    public void setProcessDefId(Long processDefId) {
        dynamicObject.set("processDefId", processDefId);
    }

    @Override
    public Long getOwnerId() {
        return normalizeId(dynamicObject.getLong("ownerId"));
    }

    @Override
    public void setOwnerId(Long ownerId) {
        dynamicObject.set("ownerId", ownerId);
    }

    /**
     * Locale-string fields such as this one are returned as the ILocaleString from
     * getLocaleString, not as a plain String.
     */
    @Override
    public ILocaleString getTransferOpinion() {
        return dynamicObject.getLocaleString("transferOpinion");
    }

    @Override
    public void setTransferOpinion(ILocaleString transferOpinion) {
        dynamicObject.set("transferOpinion", transferOpinion);
    }

    @Override
    public boolean getSubscribesign() {
        return dynamicObject.getBoolean("subscribesign");
    }

    @Override
    public void setSubscribesign(boolean subscribesign) {
        dynamicObject.set("subscribesign", subscribesign);
    }

    /**
     * Reads the raw value first, so an unset parent task id returns null instead of being passed
     * to getLong.
     */
    @Override
    public Long getParenttaskid() {
        Object v = dynamicObject.get("parenttaskid");
        return v == null ? null : dynamicObject.getLong("parenttaskid");
    }

    @Override
    public void setParenttaskid(Long parenttaskid) {
        dynamicObject.set("parenttaskid", parenttaskid);
    }

    @Override
    public Date getEndTime() {
        return dynamicObject.getDate("endTime");
    }

    /**
     * Uses the same null check as getParenttaskid. A record whose duration was never set returns
     * null, which stays distinct from a stored duration of 0 ms.
     */
    @Override
    public Long getDurationInMillis() {
        Object v = dynamicObject.get("durationInMillis");
        return v == null ? null : dynamicObject.getLong("durationInMillis");
    }

    @Override
    public void setEndTime(Date endTime) {
        dynamicObject.set("endTime", endTime);
    }

    /**
     * The duration is stored as given. This class does not derive it from endTime, because it
     * extends AbstractEntity rather than HistoricScopeInstanceEntityImpl with its calRealDuration.
     */
    @Override
    public void setDurationInMillis(Long durationInMillis) {
        dynamicObject.set("durationInMillis", durationInMillis);
    }

    /**
     * Priority is read with getInt and autoboxed to Integer, and display below is handled the same
     * way with getBoolean. Neither getter has the raw null check that the duration and parent task
     * getters use.
     */
    @Override
    public Integer getPriority() {
        return dynamicObject.getInt("priority");
    }

    @Override
    public void setPriority(Integer priority) {
        dynamicObject.set("priority", priority);
    }

    @Override
    public void setUserName(ILocaleString userName) {
        dynamicObject.set("userName", userName);
    }

    @Override
    public ILocaleString getUserName() {
        return dynamicObject.getLocaleString("userName");
    }

    /**
     * The formatter is stored as its own locale-string field next to userName. This class never
     * applies it to the name.
     */
    @Override
    public void setUserNameFormatter(ILocaleString formatter) {
        dynamicObject.set("userNameFormatter", formatter);
    }

    @Override
    public ILocaleString getUserNameFormatter() {
        return dynamicObject.getLocaleString("userNameFormatter");
    }

    @Override
    public Long getDelegateId() {
        return normalizeId(dynamicObject.getLong("delegateId"));
    }

    @Override
    public void setDelegateId(Long delegateId) {
        dynamicObject.set("delegateId", delegateId);
    }

    @Override
    public Boolean isDisplay() {
        return dynamicObject.getBoolean("display");
    }

    @Override
    public void setDisplay(Boolean display) {
        dynamicObject.set("display", display);
    }

    @Override
    public void setTrustName(ILocaleString trustName) {
        dynamicObject.set("trustName", trustName);
    }

    @Override
    public ILocaleString getTrustName() {
        return dynamicObject.getLocaleString("trustName");
    }

    @Override
    public void setTrustNameFormat(ILocaleString trustNameFormat) {
        dynamicObject.set("trustNameFormat", trustNameFormat);
    }

    @Override
    public ILocaleString getTrustNameFormat() {
        return dynamicObject.getLocaleString("trustNameFormat");
    }

    @Override
    public void setCurrenSubject(ILocaleString currenSubject) {
        dynamicObject.set("currenSubject", currenSubject);
    }

    @Override
    public ILocaleString getCurrenSubject() {
        return dynamicObject.getLocaleString("currenSubject");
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
    public Long getTaskId() {
        return normalizeId(dynamicObject.getLong("taskId"));
    }

    @Override
    public Long getProcessInstanceId() {
        return normalizeId(dynamicObject.getLong("processInstanceId"));
    }

    @Override
    public Long getProcessDefId() {
        return normalizeId(dynamicObject.getLong("processDefId"));
    }
}
