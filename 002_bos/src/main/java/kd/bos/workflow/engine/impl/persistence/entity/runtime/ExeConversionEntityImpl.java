package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;


public class ExeConversionEntityImpl extends AbstractEntity implements ExeConversionEntity {

    private static final long serialVersionUID = 1L;

    public ExeConversionEntityImpl() {
    }

    public ExeConversionEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_execonversion";
    }

    @Override
    public String getActivityId() {
        return dynamicObject.getString("activityId");
    }

    @Override
    public String getSrcBusinesskey() {
        return dynamicObject.getString("srcBusinesskey");
    }

    @Override
    public String getSrcEntityNumber() {
        return dynamicObject.getString("srcEntityNumber");
    }

    @Override
    public Long getSrcExecutionId() {
        return normalizeId(dynamicObject.getLong("srcExecutionId"));
    }

    @Override
    public String getTagBusinesskey() {
        return dynamicObject.getString("tagBusinesskey");
    }

    @Override
    public String getTagEntityNumber() {
        return dynamicObject.getString("tagEntityNumber");
    }
}
