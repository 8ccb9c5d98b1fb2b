/*
 * Implements the comment record as a thin view over one dynamic object of type wf_hicomment. Each
 * getter reads a named property from it and each setter writes one back, so the object holds all
 * state and nothing is cached here. Id getters pass the stored long through normalizeId before
 * returning it. Two setters do more than a single write: the user-name formatter is stored both as
 * a localized value and as its text, and the string form of the activity name is wrapped into a
 * LocaleString.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;
import kd.bos.dataentity.entity.LocaleString;

import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class CommentEntityImpl extends AbstractEntity implements CommentEntity {

    private static final long serialVersionUID = 1L;

    public CommentEntityImpl() {
    }

    /**
     * Wraps an already loaded row; every accessor below reads and writes the dynamicObject handed
     * to the superclass here.
     */
    public CommentEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        // Type name of the backing dynamic object, the one whose property keys the accessors in
        // this class use.
        return "wf_hicomment";
    }

    @Override
    public String getActivityId() {
        return dynamicObject.getString("activityId");
    }

    @Override
    public ILocaleString getAssignorName() {
        return dynamicObject.getLocaleString("assignorName");
    }

    @Override
    public ILocaleString getCommentMessage() {
        // Reads the same message property that getMessage reads and setMessage writes, so both
        // getters return the same value.
        return dynamicObject.getLocaleString("message");
    }

    @Override
    public String getDecisionType() {
        return dynamicObject.getString("decisionType");
    }

    @Override
    public ILocaleString getNodeName() {
        return dynamicObject.getLocaleString("nodeName");
    }

    @Override
    public Long getOwnerId() {
        // The raw long goes through normalizeId, as it does in the other id getters: process
        // instance, task, user and sub-process instance.
        return normalizeId(dynamicObject.getLong("ownerId"));
    }

    @Override
    public Long getProcessInstanceId() {
        return normalizeId(dynamicObject.getLong("processInstanceId"));
    }

    @Override
    public String getResultName() {
        return dynamicObject.getString("resultName");
    }

    @Override
    public String getResultNumber() {
        return dynamicObject.getString("resultNumber");
    }

    @Override
    public ILocaleString getTaskAssignee() {
        return dynamicObject.getLocaleString("taskAssignee");
    }

    @Override
    public Long getTaskId() {
        return normalizeId(dynamicObject.getLong("taskId"));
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
    public ILocaleString getUserNameFormatter() {
        return dynamicObject.getLocaleString("userNameFormatter");
    }

    @Override
    public void setActivityId(String activityId) {
        dynamicObject.set("activityId", activityId);
    }

    @Override
    public void setActivityName(ILocaleString activityName) {
        // Stores the localized name as given; the plain-string overload at the end of the class
        // writes the same activityName key.
        dynamicObject.set("activityName", activityName);
    }

    @Override
    public void setBackToBack(Boolean backToBack) {
        dynamicObject.set("backToBack", backToBack);
    }

    @Override
    public void setBizIdentifyKey(String bizIdentifyKey) {
        dynamicObject.set("bizIdentifyKey", bizIdentifyKey);
    }

    @Override
    public void setMessage(ILocaleString message) {
        dynamicObject.set("message", message);
    }

    @Override
    public void setProcessInstanceId(Long processInstanceId) {
        // Stores the Long exactly as passed, without normalizeId, so that step only happens on
        // reads.
        dynamicObject.set("processInstanceId", processInstanceId);
    }

    @Override
    public void setResultName(ILocaleString resultName) {
        dynamicObject.set("resultName", resultName);
    }

    @Override
    public void setStep(int step) {
        dynamicObject.set("step", step);
    }

    @Override
    public void setSubProcessInstanceId(Long subProcessInstanceId) {
        dynamicObject.set("subProcessInstanceId", subProcessInstanceId);
    }

    @Override
    public void setType(String type) {
        dynamicObject.set("type", type);
    }

    @Override
    public void setUserNameFormatter(ILocaleString userNameFormatter) {
        // A null formatter clears both properties; otherwise the text copy is taken once, when
        // this setter runs, while getUserNameFormatter returns only the localized property.
        dynamicObject.set("userNameFormatter", userNameFormatter);
        // the comment table keeps the text too: the print of the comments reads it there
        dynamicObject.set("userNameFormatterText", userNameFormatter == null ? null : userNameFormatter.getLocaleValue());
    }

    @Override
    public void setBusinessKey(String businessKey) {
        dynamicObject.set("businessKey", businessKey);
    }

    @Override
    public void setEntityNumber(String entityNumber) {
        dynamicObject.set("entityNumber", entityNumber);
    }

    @Override
    public void setTime(Date time) {
        dynamicObject.set("time", time);
    }

    @Override
    public ILocaleString getActivityName() {
        return dynamicObject.getLocaleString("activityName");
    }

    @Override
    public Boolean getBackToBack() {
        return dynamicObject.getBoolean("backToBack");
    }

    @Override
    public String getBizIdentifyKey() {
        return dynamicObject.getString("bizIdentifyKey");
    }

    @Override
    public ILocaleString getMessage() {
        return dynamicObject.getLocaleString("message");
    }

    @Override
    public int getStep() {
        // The method returns a primitive, so callers never see null for the step at this level.
        return dynamicObject.getInt("step");
    }

    @Override
    public Long getSubProcessInstanceId() {
        return normalizeId(dynamicObject.getLong("subProcessInstanceId"));
    }

    @Override
    public String getBusinessKey() {
        return dynamicObject.getString("businessKey");
    }

    @Override
    public String getEntityNumber() {
        return dynamicObject.getString("entityNumber");
    }

    @Override
    public Date getTime() {
        return dynamicObject.getDate("time");
    }

    @Override
    public void setDecisionType(String decisionType) {
        dynamicObject.set("decisionType", decisionType);
    }

    @Override
    public void setResultNumber(String resultNumber) {
        dynamicObject.set("resultNumber", resultNumber);
    }

    @Override
    public void setTaskId(Long taskId) {
        dynamicObject.set("taskId", taskId);
    }

    @Override
    public void setUserId(Long userId) {
        dynamicObject.set("userId", userId);
    }

    /** 当前语言的节点名 */
    @Override
    public void setActivityName(String activityName) {
        // Both setActivityName overloads write the same activityName key, so the stored value is a
        // LocaleString built from the plain text, for example "Approve" becomes new
        // LocaleString("Approve"); null is stored as null rather than wrapped.
        dynamicObject.set("activityName", activityName == null ? null : new LocaleString(activityName));
    }
}
