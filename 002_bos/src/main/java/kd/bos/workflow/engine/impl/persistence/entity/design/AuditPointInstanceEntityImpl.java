/*
 * Maps one wf_auditpointinstance row, held in the inherited dynamicObject, to the typed accessors
 * of AuditPointInstanceEntity, each a single read or write of one property. The row ties an audit
 * point sequence to its process instance, execution, activity instance, task and business record.
 * It also holds the point's condition, texts, flags, check result and the people involved. Ids are
 * returned as Long after normalizeId, the yes/no properties as Boolean and user-facing texts as
 * ILocaleString. Nothing here evaluates the condition or the expressions, or checks any value.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.dataentity.entity.ILocaleString;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class AuditPointInstanceEntityImpl extends AbstractEntity implements AuditPointInstanceEntity {

    private static final long serialVersionUID = 1L;

    public AuditPointInstanceEntityImpl() {
    }

    public AuditPointInstanceEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        // Names the dynamic object type. Every key below is a property of that type, so renaming a
        // key changes which property is read or written.
        return "wf_auditpointinstance";
    }

    @Override
    public int getAuditPointSeq() {
        return dynamicObject.getInt("auditPointSeq");
    }

    @Override
    public void setAuditPointSeq(int auditPointSeq) {
        dynamicObject.set("auditPointSeq", auditPointSeq);
    }

    @Override
    public Long getProcessInstanceId() {
        // processInstanceId, executionId, activityInstanceId and taskId are each read through
        // normalizeId, while their setters write the given Long without that step.
        return normalizeId(dynamicObject.getLong("processInstanceId"));
    }

    @Override
    public void setProcessInstanceId(Long processInstanceId) {
        dynamicObject.set("processInstanceId", processInstanceId);
    }

    @Override
    public Long getExecutionId() {
        return normalizeId(dynamicObject.getLong("executionId"));
    }

    @Override
    public void setExecutionId(Long executionId) {
        dynamicObject.set("executionId", executionId);
    }

    @Override
    public Long getActivityInstanceId() {
        return normalizeId(dynamicObject.getLong("activityInstanceId"));
    }

    @Override
    public void setActivityInstanceId(Long activityInstanceId) {
        dynamicObject.set("activityInstanceId", activityInstanceId);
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
    public String getActId() {
        // actId is a String, unlike the Long ids above, and is not checked against any activity
        // here.
        return dynamicObject.getString("actId");
    }

    @Override
    public void setActId(String actId) {
        dynamicObject.set("actId", actId);
    }

    @Override
    public String getBusinessKey() {
        return dynamicObject.getString("businessKey");
    }

    @Override
    public void setBusinessKey(String businessKey) {
        dynamicObject.set("businessKey", businessKey);
    }

    @Override
    public String getEntityNumber() {
        return dynamicObject.getString("entityNumber");
    }

    @Override
    public void setEntityNumber(String entityNumber) {
        dynamicObject.set("entityNumber", entityNumber);
    }

    @Override
    public String getType() {
        return dynamicObject.getString("type");
    }

    @Override
    public void setType(String type) {
        dynamicObject.set("type", type);
    }

    @Override
    public String getCondition() {
        // The condition is stored as text only; this class never evaluates it.
        return dynamicObject.getString("condition");
    }

    @Override
    public void setCondition(String condition) {
        dynamicObject.set("condition", condition);
    }

    @Override
    public Boolean isDisplay() {
        // The Boolean accessors read lower-case keys that differ from their method names, here
        // isdisplay for isDisplay. The setter writes the same key, and the result of getBoolean is
        // returned boxed.
        return dynamicObject.getBoolean("isdisplay");
    }

    @Override
    public void setDisplay(Boolean display) {
        dynamicObject.set("isdisplay", display);
    }

    @Override
    public ILocaleString getDisplayname() {
        return dynamicObject.getLocaleString("displayname");
    }

    @Override
    public void setDisplayname(ILocaleString displayname) {
        dynamicObject.set("displayname", displayname);
    }

    @Override
    public ILocaleString getDescriptionExpression() {
        // descriptionExpression and description are separate properties. Setting the expression
        // does not compute or clear the description, so the caller keeps the two in step.
        return dynamicObject.getLocaleString("descriptionExpression");
    }

    @Override
    public void setDescriptionExpression(ILocaleString descriptionExpression) {
        dynamicObject.set("descriptionExpression", descriptionExpression);
    }

    @Override
    public ILocaleString getDescription() {
        return dynamicObject.getLocaleString("description");
    }

    @Override
    public void setDescription(ILocaleString description) {
        dynamicObject.set("description", description);
    }

    @Override
    public String getBusinessRule() {
        return dynamicObject.getString("businessRule");
    }

    @Override
    public void setBusinessRule(String businessRule) {
        dynamicObject.set("businessRule", businessRule);
    }

    @Override
    public String getCheckResult() {
        // checkResult is free text, and no allowed values are enforced here.
        return dynamicObject.getString("checkResult");
    }

    @Override
    public void setCheckResult(String checkResult) {
        dynamicObject.set("checkResult", checkResult);
    }

    @Override
    public Boolean isNeedReason() {
        // isneedreason and isneedmark are independent flags, and neither setter touches
        // failedReason.
        return dynamicObject.getBoolean("isneedreason");
    }

    @Override
    public void setNeedReason(Boolean needReason) {
        dynamicObject.set("isneedreason", needReason);
    }

    @Override
    public ILocaleString getFailedReasonExpression() {
        // failedReasonExpression and failedReason form the same kind of pair as
        // descriptionExpression and description, each set on its own.
        return dynamicObject.getLocaleString("failedReasonExpression");
    }

    @Override
    public void setFailedReasonExpression(ILocaleString failedReasonExpression) {
        dynamicObject.set("failedReasonExpression", failedReasonExpression);
    }

    @Override
    public ILocaleString getFailedReason() {
        return dynamicObject.getLocaleString("failedReason");
    }

    @Override
    public void setFailedReason(ILocaleString failedReason) {
        dynamicObject.set("failedReason", failedReason);
    }

    @Override
    public Boolean isNeedMark() {
        return dynamicObject.getBoolean("isneedmark");
    }

    @Override
    public void setNeedMark(Boolean needMark) {
        dynamicObject.set("isneedmark", needMark);
    }

    @Override
    public Boolean isImmediately() {
        return dynamicObject.getBoolean("isimmediately");
    }

    @Override
    public void setImmediately(Boolean immediately) {
        dynamicObject.set("isimmediately", immediately);
    }

    @Override
    public Long getAssigneeId() {
        // assigneeId and assigneeName are kept apart; setting the id does not look up or update
        // the name.
        return normalizeId(dynamicObject.getLong("assigneeId"));
    }

    @Override
    public void setAssigneeId(Long assigneeId) {
        dynamicObject.set("assigneeId", assigneeId);
    }

    @Override
    public ILocaleString getAssigneeName() {
        return dynamicObject.getLocaleString("assigneeName");
    }

    @Override
    public void setAssigneeName(ILocaleString assigneeName) {
        dynamicObject.set("assigneeName", assigneeName);
    }

    @Override
    public Long getCreaterId() {
        // createrId and modifierId are Long ids passed through normalizeId, unlike wf_cases, where
        // creater and modifier are Strings.
        return normalizeId(dynamicObject.getLong("createrId"));
    }

    @Override
    public void setCreaterId(Long createrId) {
        dynamicObject.set("createrId", createrId);
    }

    @Override
    public Long getModifierId() {
        return normalizeId(dynamicObject.getLong("modifierId"));
    }

    @Override
    public void setModifierId(Long modifierId) {
        dynamicObject.set("modifierId", modifierId);
    }
}
