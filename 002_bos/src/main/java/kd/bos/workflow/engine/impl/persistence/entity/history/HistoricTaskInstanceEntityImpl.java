package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.Date;
import kd.bos.dataentity.entity.ILocaleString;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;


public class HistoricTaskInstanceEntityImpl extends AbstractEntity implements HistoricTaskInstanceEntity {

    private static final long serialVersionUID = 1L;

    public HistoricTaskInstanceEntityImpl() {
    }

    public HistoricTaskInstanceEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_hitaskinst";
    }

    @Override
    public Long getAssigneeId() {
        return normalizeId(dynamicObject.getLong("assigneeId"));
    }

    @Override
    public String getBillNo() {
        return dynamicObject.getString("billNo");
    }

    @Override
    public String getBusinessKey() {
        return dynamicObject.getString("businessKey");
    }

    @Override
    public String getCategory() {
        return dynamicObject.getString("category");
    }

    @Override
    public String getEndType() {
        return dynamicObject.getString("endType");
    }

    @Override
    public ILocaleString getEntityName() {
        return dynamicObject.getLocaleString("entityName");
    }

    @Override
    public String getEntityNumber() {
        return dynamicObject.getString("entityNumber");
    }

    @Override
    public String getExecutionType() {
        return dynamicObject.getString("executionType");
    }

    @Override
    public ILocaleString getName() {
        return dynamicObject.getLocaleString("name");
    }

    @Override
    public Long getParentTaskId() {
        return normalizeId(dynamicObject.getLong("parentTaskId"));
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
    public String getSource() {
        return dynamicObject.getString("source");
    }

    @Override
    public Long getStarterId() {
        return normalizeId(dynamicObject.getLong("starterId"));
    }

    @Override
    public String getTaskDefinitionKey() {
        return dynamicObject.getString("taskDefinitionKey");
    }

    @Override
    public void setDeleteReason(String deleteReason) {
        dynamicObject.set("deleteReason", deleteReason);
    }

    @Override
    public void setDurationInMillis(Long durationInMillis) {
        dynamicObject.set("durationInMillis", durationInMillis);
    }

    @Override
    public void setEndTime(Date endTime) {
        dynamicObject.set("endTime", endTime);
    }

    @Override
    public void setExecutionType(String executionType) {
        dynamicObject.set("executionType", executionType);
    }

    @Override
    public void setHandleState(String handleState) {
        dynamicObject.set("handleState", handleState);
    }

    @Override
    public void setPresentAssignee(ILocaleString presentAssignee) {
        dynamicObject.set("presentAssignee", presentAssignee);
    }

    @Override
    public void setRealDurationInMillis(Long realDurationInMillis) {
        dynamicObject.set("realDurationInMillis", realDurationInMillis);
    }

    @Override
    public Long getCurrentActInst() {
        Object v = dynamicObject.get("currentActInst");
        return v == null ? null : dynamicObject.getLong("currentActInst");
    }

    @Override
    public void setEntityNumber(String entityNumber) {
        dynamicObject.set("entityNumber", entityNumber);
    }

    @Override
    public void setFormKey(String formKey) {
        dynamicObject.set("formKey", formKey);
    }

    @Override
    public void setMobileFormKey(String mobileFormKey) {
        dynamicObject.set("mobileFormKey", mobileFormKey);
    }

    @Override
    public void setProcessInstanceId(Long processInstanceId) {
        dynamicObject.set("processInstanceId", processInstanceId);
    }

    @Override
    public void setProcessingMobilePage(String processingMobilePage) {
        dynamicObject.set("processingMobilePage", processingMobilePage);
    }

    @Override
    public void setProcessingPage(String processingPage) {
        dynamicObject.set("processingPage", processingPage);
    }

    @Override
    public void setStartName(String startName) {
        dynamicObject.set("startName", startName);
    }

    @Override
    public void setBillNo(String billNo) {
        dynamicObject.set("billNo", billNo);
    }

    @Override
    public void setBusinessKey(String businessKey) {
        dynamicObject.set("businessKey", businessKey);
    }

    @Override
    public void setEntityName(ILocaleString entityName) {
        dynamicObject.set("entityName", entityName);
    }

    @Override
    public void setProcessDefinitionId(Long processDefinitionId) {
        dynamicObject.set("processDefinitionId", processDefinitionId);
    }

    @Override
    public void setStarterId(Long starterId) {
        dynamicObject.set("starterId", starterId);
    }

    @Override
    public void setSubject(ILocaleString subject) {
        dynamicObject.set("subject", subject);
    }

    @Override
    public void setParticipantName(ILocaleString participantName) {
        dynamicObject.set("participantName", participantName);
    }

    @Override
    public String getDeleteReason() {
        return dynamicObject.getString("deleteReason");
    }

    @Override
    public Date getEndTime() {
        return dynamicObject.getDate("endTime");
    }

    @Override
    public Long getDurationInMillis() {
        Object v = dynamicObject.get("durationInMillis");
        return v == null ? null : dynamicObject.getLong("durationInMillis");
    }

    @Override
    public Long getWorkTimeInMillis() {
        Object v = dynamicObject.get("workTimeInMillis");
        return v == null ? null : dynamicObject.getLong("workTimeInMillis");
    }

    @Override
    public Date getClaimTime() {
        return dynamicObject.getDate("claimTime");
    }
}
