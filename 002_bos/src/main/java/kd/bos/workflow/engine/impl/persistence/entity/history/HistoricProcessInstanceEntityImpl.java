/*
 * Implements the historic process instance record over the wrapped dynamicObject of type
 * wf_hiprocinst, the name that HistoricProcessInstanceEntityManagerImpl queries. Most properties
 * are read-only here. The setters cover only the end of an instance: delete reason, end activity,
 * end time, end type and duration. Ids pass through normalizeId, localized texts come back as
 * ILocaleString, and the duration getter returns null for an unset field instead of calling
 * getLong on it.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.Date;
import kd.bos.dataentity.entity.ILocaleString;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class HistoricProcessInstanceEntityImpl extends AbstractEntity implements HistoricProcessInstanceEntity {

    private static final long serialVersionUID = 1L;

    public HistoricProcessInstanceEntityImpl() {
    }

    public HistoricProcessInstanceEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_hiprocinst";
    }

    @Override
    public String getBillNo() {
        return dynamicObject.getString("billNo");
    }

    @Override
    public String getBizTraceNo() {
        return dynamicObject.getString("bizTraceNo");
    }

    @Override
    public String getBusinessKey() {
        return dynamicObject.getString("businessKey");
    }

    @Override
    public Date getEndTime() {
        return dynamicObject.getDate("endTime");
    }

    @Override
    public String getEndType() {
        return dynamicObject.getString("endType");
    }

    @Override
    public String getEntitynumber() {
        return dynamicObject.getString("entitynumber");
    }

    @Override
    public ILocaleString getEntraBillName() {
        return dynamicObject.getLocaleString("entraBillName");
    }

    /**
     * The definition link uses the key processDefinitionId here, while
     * HistoricIdentityLinkEntityImpl stores its definition id under processDefId.
     */
    @Override
    public Long getProcessDefinitionId() {
        return normalizeId(dynamicObject.getLong("processDefinitionId"));
    }

    @Override
    public Long getProcessInstanceId() {
        return normalizeId(dynamicObject.getLong("processInstanceId"));
    }

    @Override
    public String getProcessType() {
        return dynamicObject.getString("processType");
    }

    @Override
    public Long getSchemeId() {
        return normalizeId(dynamicObject.getLong("schemeId"));
    }

    @Override
    public ILocaleString getStartName() {
        return dynamicObject.getLocaleString("startName");
    }

    @Override
    public Long getStartUserId() {
        return normalizeId(dynamicObject.getLong("startUserId"));
    }

    @Override
    public ILocaleString getSubject() {
        return dynamicObject.getLocaleString("subject");
    }

    @Override
    public Long getTestingPlanId() {
        return normalizeId(dynamicObject.getLong("testingPlanId"));
    }

    @Override
    public void setDeleteReason(String deleteReason) {
        dynamicObject.set("deleteReason", deleteReason);
    }

    @Override
    public void setEndActivityId(String endActivityId) {
        dynamicObject.set("endActivityId", endActivityId);
    }

    @Override
    public void setEndTime(Date endTime) {
        dynamicObject.set("endTime", endTime);
    }

    /**
     * setEndType stores whatever Object it is given, but getEndType reads the field with
     * getString. The caller therefore gets the value as getString turns it into text, not the
     * original object.
     */
    @Override
    public void setEndType(Object endType) {
        dynamicObject.set("endType", endType);
    }

    @Override
    public String getDeleteReason() {
        return dynamicObject.getString("deleteReason");
    }

    @Override
    public String getEndActivityId() {
        return dynamicObject.getString("endActivityId");
    }

    @Override
    public void setDurationInMillis(Long durationInMillis) {
        dynamicObject.set("durationInMillis", durationInMillis);
    }

    /**
     * This class extends AbstractEntity, not HistoricScopeInstanceEntityImpl, so it has no
     * calRealDuration. The duration changes only through setDurationInMillis, and an unset value
     * reads as null.
     */
    @Override
    public Long getDurationInMillis() {
        Object v = dynamicObject.get("durationInMillis");
        return v == null ? null : dynamicObject.getLong("durationInMillis");
    }
}
