/*
 * Provides a shared base for history records that have a lifetime. It keeps process instance and
 * definition ids, end time and duration in the wrapped dynamicObject and derives the duration in
 * calRealDuration. The class is abstract and gives no getDynObjTypeName; subclasses such as
 * HistoricConditionRuleInstanceEntityImpl supply the data type name.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public abstract class HistoricScopeInstanceEntityImpl extends AbstractEntity implements HistoricScopeInstanceEntity {

    private static final long serialVersionUID = 1L;

    public HistoricScopeInstanceEntityImpl() {
    }

    public HistoricScopeInstanceEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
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
    public Long getProcessDefinitionId() {
        return normalizeId(dynamicObject.getLong("processDefinitionId"));
    }

    @Override
    public void setProcessDefinitionId(Long processDefinitionId) {
        dynamicObject.set("processDefinitionId", processDefinitionId);
    }

    @Override
    public Date getEndTime() {
        return dynamicObject.getDate("endTime");
    }

    @Override
    public void setEndTime(Date endTime) {
        dynamicObject.set("endTime", endTime);
    }

    @Override
    public Long getDurationInMillis() {
        // Checks the raw value first, so a record that has not ended, or has never had its
        // duration computed, returns null rather than a number.
        Object v = dynamicObject.get("durationInMillis");
        return v == null ? null : dynamicObject.getLong("durationInMillis");
    }

    @Override
    public void setDurationInMillis(Long durationInMillis) {
        dynamicObject.set("durationInMillis", durationInMillis);
    }

    /** 已结束时，耗时为结束时间减创建时间 */
    @Override
    public void calRealDuration() {
        // getCreateDate comes from AbstractEntity. For example, a record created at 10:00:00.000
        // and ended at 10:00:02.500 gets 2500 ms. If either date is null the method writes
        // nothing, and any earlier duration stays in place.
        Date start = getCreateDate();
        Date end = getEndTime();
        if (start != null && end != null) {
            setDurationInMillis(end.getTime() - start.getTime());
        }
    }
}
