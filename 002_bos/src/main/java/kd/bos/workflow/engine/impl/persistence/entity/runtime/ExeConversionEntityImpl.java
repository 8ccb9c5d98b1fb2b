/*
 * Keeps every conversion property in the wrapped dynamic object, under a key spelled like the
 * property. The record itself holds no fields of its own. Id getters pass the stored long through
 * normalizeId, string getters return the stored value unchanged, and setters write exactly what
 * they are given, null included.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class ExeConversionEntityImpl extends AbstractEntity implements ExeConversionEntity {

    private static final long serialVersionUID = 1L;

    public ExeConversionEntityImpl() {
    }

    /**
     * Wraps an existing dynamic object, such as a row read back by the manager, and serves every
     * getter from it.
     */
    public ExeConversionEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        // The same type name that ExeConversionEntityManagerImpl reports as its entity name, so
        // records created by the manager and rows wrapped here share one shape.
        return "wf_execonversion";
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
    public String getActivityId() {
        return dynamicObject.getString("activityId");
    }

    @Override
    public void setActivityId(String activityId) {
        dynamicObject.set("activityId", activityId);
    }

    @Override
    public String getConvertType() {
        return dynamicObject.getString("convertType");
    }

    @Override
    public void setConvertType(String convertType) {
        dynamicObject.set("convertType", convertType);
    }

    @Override
    public Long getSrcExecutionId() {
        // The backward trace in the manager loads this source execution to learn which node the
        // previous level sat on.
        return normalizeId(dynamicObject.getLong("srcExecutionId"));
    }

    @Override
    public void setSrcExecutionId(Long srcExecutionId) {
        dynamicObject.set("srcExecutionId", srcExecutionId);
    }

    @Override
    public String getSrcEntityNumber() {
        return dynamicObject.getString("srcEntityNumber");
    }

    @Override
    public void setSrcEntityNumber(String srcEntityNumber) {
        dynamicObject.set("srcEntityNumber", srcEntityNumber);
    }

    @Override
    public String getSrcBusinesskey() {
        // Stored as a string, but getSourceBusinesskeys turns it into a number with Long.valueOf,
        // so a non-empty non-numeric key makes that method throw NumberFormatException.
        return dynamicObject.getString("srcBusinesskey");
    }

    @Override
    public void setSrcBusinesskey(String srcBusinesskey) {
        dynamicObject.set("srcBusinesskey", srcBusinesskey);
    }

    @Override
    public Long getTagExecutionId() {
        // recordExeConversionEntity fills this from the target execution's own id, and the same
        // value repeats on every row written for that target.
        return normalizeId(dynamicObject.getLong("tagExecutionId"));
    }

    @Override
    public void setTagExecutionId(Long tagExecutionId) {
        dynamicObject.set("tagExecutionId", tagExecutionId);
    }

    @Override
    public String getTagEntityNumber() {
        return dynamicObject.getString("tagEntityNumber");
    }

    @Override
    public void setTagEntityNumber(String tagEntityNumber) {
        dynamicObject.set("tagEntityNumber", tagEntityNumber);
    }

    @Override
    public String getTagBusinesskey() {
        // Together with the process instance id and the target entity number, this is the filter
        // used by getSourceExeConversionEntities.
        return dynamicObject.getString("tagBusinesskey");
    }

    @Override
    public void setTagBusinesskey(String tagBusinesskey) {
        dynamicObject.set("tagBusinesskey", tagBusinesskey);
    }
}
