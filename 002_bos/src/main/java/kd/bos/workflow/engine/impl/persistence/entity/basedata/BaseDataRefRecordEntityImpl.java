/*
 * Implements the reference record by reading and writing each field directly in the DynamicObject
 * held by AbstractEntity, keyed by the column constants. Each getter carries
 * SimplePropertyAttribute with that same constant, tying the property to its column name. Nothing
 * is cached in this class, so a setter's write is seen by the next getter and by anything that
 * persists the backing object.
 */
package kd.bos.workflow.engine.impl.persistence.entity.basedata;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * 基础资料引用记录实体的实现类
 * 
 *
 */
public class BaseDataRefRecordEntityImpl extends AbstractEntity implements BaseDataRefRecordEntity, Serializable {

    /**
     * Fixed serial version for Serializable; changing it makes instances serialized under the old
     * value fail to deserialize.
     */
    private static final long serialVersionUID = -2966749044484240185L;

    /**
     * Any setup of dynamicObject here comes from AbstractEntity's no-argument constructor, called
     * implicitly.
     */
    public BaseDataRefRecordEntityImpl() {

    }

    /**
     * Wraps an existing DynamicObject, so getters return the values it already holds.
     */
    public BaseDataRefRecordEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    @SimplePropertyAttribute(name = BaseDataRefRecordConstants.PROCDEFID)
    public Long getProcdefId() {
        return dynamicObject.getLong(BaseDataRefRecordConstants.PROCDEFID);
    }

    @Override
    public void setProcdefId(Long procdefId) {
        dynamicObject.set(BaseDataRefRecordConstants.PROCDEFID, procdefId);
    }

    @Override
    @SimplePropertyAttribute(name = BaseDataRefRecordConstants.PROCNUM)
    public String getProcnum() {
        return dynamicObject.getString(BaseDataRefRecordConstants.PROCNUM);
    }

    @Override
    public void setProcnum(String procnum) {
        dynamicObject.set(BaseDataRefRecordConstants.PROCNUM, procnum);
    }

    @Override
    @SimplePropertyAttribute(name = BaseDataRefRecordConstants.SCHEMEID)
    public Long getSchemeId() {
        return dynamicObject.getLong(BaseDataRefRecordConstants.SCHEMEID);
    }

    @Override
    public void setSchemeId(Long schemeId) {
        dynamicObject.set(BaseDataRefRecordConstants.SCHEMEID, schemeId);
    }

    @Override
    @SimplePropertyAttribute(name = BaseDataRefRecordConstants.VALUE)
    public Long getValue() {
        // The referenced base-data id; getExistBaseDataRefs in the manager looks records up by
        // this column.
        return dynamicObject.getLong(BaseDataRefRecordConstants.VALUE);
    }

    @Override
    public void setValue(Long value) {
        dynamicObject.set(BaseDataRefRecordConstants.VALUE, value);
    }

    @Override
    @SimplePropertyAttribute(name = BaseDataRefRecordConstants.TYPE)
    public String getType() {
        return dynamicObject.getString(BaseDataRefRecordConstants.TYPE);
    }

    @Override
    public void setType(String type) {
        dynamicObject.set(BaseDataRefRecordConstants.TYPE, type);
    }

    @Override
    @SimplePropertyAttribute(name = BaseDataRefRecordConstants.ACTIVITYID)
    public String getActivityId() {
        // The manager treats a single space in this column, together with a single space in
        // property, as marking a scheme-level condition-rule reference rather than a node one.
        return dynamicObject.getString(BaseDataRefRecordConstants.ACTIVITYID);
    }

    @Override
    public void setActivityId(String activityId) {
        dynamicObject.set(BaseDataRefRecordConstants.ACTIVITYID, activityId);
    }

    @Override
    @SimplePropertyAttribute(name = BaseDataRefRecordConstants.PROPERTY)
    public String getProperty() {
        return dynamicObject.getString(BaseDataRefRecordConstants.PROPERTY);
    }

    @Override
    public void setProperty(String property) {
        dynamicObject.set(BaseDataRefRecordConstants.PROPERTY, property);
    }

}
