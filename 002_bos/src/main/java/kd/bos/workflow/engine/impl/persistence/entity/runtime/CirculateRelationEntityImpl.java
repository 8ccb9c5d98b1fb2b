/*
 * Implements the bill circulation record as a thin view over a DynamicObject, so that object holds
 * all state and nothing is kept in fields of this class. Each getter reads one property and each
 * setter writes one, named by the matching constant in BillCirculateRelationConstants. Getters
 * pick the typed read (string, long or locale string) that fits each column. getPersistentState
 * copies most of these values into a map at the moment it is called.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class CirculateRelationEntityImpl extends AbstractEntity implements CirculateRelationEntity, Serializable {


    /**
     * Fixed serialization id, so serialized instances stay readable across compatible changes to
     * the class.
     */
    private static final long serialVersionUID = 4452661755086853052L;

    /**
     * Leaves setup to AbstractEntity; every accessor below dereferences dynamicObject, so each
     * depends on what AbstractEntity provides there.
     */
    public CirculateRelationEntityImpl() {

    }

    /**
     * Wraps an existing row: values already in the object show through the getters at once, and
     * setters change that same object.
     */
    public CirculateRelationEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    /**
     * Builds a fresh map on each call from the current property values, keyed by column name;
     * creator and modifier ids are not part of it, so a change to only those two fields leaves
     * this map unchanged.
     */
    @Override
    public Object getPersistentState() {
        Map<String, Object> persistentState = new HashMap<>();
        persistentState.put(BillCirculateRelationConstants.ENTITYNUMBER, getEntityNumber());
        persistentState.put(BillCirculateRelationConstants.BUSINESSKEY, getBusinessKey());
        persistentState.put(BillCirculateRelationConstants.BILLNO, getBillNo());
        persistentState.put(BillCirculateRelationConstants.SOURCEID, getSourceBillId());
        persistentState.put(BillCirculateRelationConstants.BIZTRACENO, getBizTraceNo());
        persistentState.put(BillCirculateRelationConstants.PROCINSTID, getProcinstId());
        persistentState.put(BillCirculateRelationConstants.PARENTPROCINSTID, getParentProcinstId());
        persistentState.put(BillCirculateRelationConstants.EXECUTIONID, getExecutionId());
        persistentState.put(BillCirculateRelationConstants.ACTINSTID, getActInstId());
        persistentState.put(BillCirculateRelationConstants.ACTIVITYID, getActivityId());
        persistentState.put(BillCirculateRelationConstants.ACTIVITYTYPE, getActivityType());
        persistentState.put(BillCirculateRelationConstants.BIZEVENTID, getBizEventId());
        // The description goes into the map as the ILocaleString object itself, not as a plain
        // string.
        persistentState.put(BillCirculateRelationConstants.BIZTRACEDESC, getBizTraceDesc());
        persistentState.put(BillCirculateRelationConstants.STATUS, getStatus());
        persistentState.put(BillCirculateRelationConstants.TYPE, getType());
        return persistentState;
    }

    /**
     * The annotation ties this getter to the named property of the backing object; each annotated
     * getter below does the same with its own constant.
     */
    @SimplePropertyAttribute(name = BillCirculateRelationConstants.ENTITYNUMBER)
    @Override
    public String getEntityNumber() {
        // Reads the value stored under entitynumber as a string; the getters that follow use the
        // same pattern with their own key.
        return this.dynamicObject.getString(BillCirculateRelationConstants.ENTITYNUMBER);
    }

    @Override
    public void setEntityNumber(String entityNumber) {
        this.dynamicObject.set(BillCirculateRelationConstants.ENTITYNUMBER, entityNumber);
    }

    @SimplePropertyAttribute(name = BillCirculateRelationConstants.BUSINESSKEY)
    @Override
    public String getBusinessKey() {
        return this.dynamicObject.getString(BillCirculateRelationConstants.BUSINESSKEY);
    }

    @Override
    public void setBusinessKey(String businessKey) {
        this.dynamicObject.set(BillCirculateRelationConstants.BUSINESSKEY, businessKey);
    }

    @SimplePropertyAttribute(name = BillCirculateRelationConstants.SOURCEID)
    @Override
    public String getSourceBillId() {
        // The manager finds a bill's targets by querying rows whose source id equals that bill's
        // business key.
        return this.dynamicObject.getString(BillCirculateRelationConstants.SOURCEID);
    }

    @Override
    public void setSourceBillId(String sourceBillId) {
        this.dynamicObject.set(BillCirculateRelationConstants.SOURCEID, sourceBillId);
    }

    @SimplePropertyAttribute(name = BillCirculateRelationConstants.BIZTRACENO)
    @Override
    public String getBizTraceNo() {
        return this.dynamicObject.getString(BillCirculateRelationConstants.BIZTRACENO);
    }

    @Override
    public void setBizTraceNo(String bizTraceNo) {
        this.dynamicObject.set(BillCirculateRelationConstants.BIZTRACENO, bizTraceNo);
    }

    @SimplePropertyAttribute(name = BillCirculateRelationConstants.PROCINSTID)
    @Override
    public Long getProcinstId() {
        // Read with getLong because the id columns hold long values; the other id getters use the
        // same typed read.
        return this.dynamicObject.getLong(BillCirculateRelationConstants.PROCINSTID);
    }

    @Override
    public void setProcinstId(Long procinstId) {
        this.dynamicObject.set(BillCirculateRelationConstants.PROCINSTID, procinstId);
    }

    @SimplePropertyAttribute(name = BillCirculateRelationConstants.PARENTPROCINSTID)
    @Override
    public Long getParentProcinstId() {
        return this.dynamicObject.getLong(BillCirculateRelationConstants.PARENTPROCINSTID);
    }

    @Override
    public void setParentProcinstId(Long parentProcinstId) {
        this.dynamicObject.set(BillCirculateRelationConstants.PARENTPROCINSTID, parentProcinstId);
    }

    @SimplePropertyAttribute(name = BillCirculateRelationConstants.EXECUTIONID)
    @Override
    public Long getExecutionId() {
        // Holds the id of the execution the record was written from.
        return this.dynamicObject.getLong(BillCirculateRelationConstants.EXECUTIONID);
    }

    @Override
    public void setExecutionId(Long executionId) {
        this.dynamicObject.set(BillCirculateRelationConstants.EXECUTIONID, executionId);
    }

    @SimplePropertyAttribute(name = BillCirculateRelationConstants.ACTINSTID)
    @Override
    public Long getActInstId() {
        // The manager overwrites this value when the same bill and source are recorded again, or
        // when a historic activity instance later updates the record.
        return this.dynamicObject.getLong(BillCirculateRelationConstants.ACTINSTID);
    }

    @Override
    public void setActInstId(Long actInstId) {
        this.dynamicObject.set(BillCirculateRelationConstants.ACTINSTID, actInstId);
    }

    @SimplePropertyAttribute(name = BillCirculateRelationConstants.ACTIVITYID)
    @Override
    public String getActivityId() {
        return this.dynamicObject.getString(BillCirculateRelationConstants.ACTIVITYID);
    }

    @Override
    public void setActivityId(String activityId) {
        this.dynamicObject.set(BillCirculateRelationConstants.ACTIVITYID, activityId);
    }

    @SimplePropertyAttribute(name = BillCirculateRelationConstants.BIZEVENTID)
    @Override
    public Long getBizEventId() {
        return this.dynamicObject.getLong(BillCirculateRelationConstants.BIZEVENTID);
    }

    @Override
    public void setBizEventId(Long bizEventId) {
        this.dynamicObject.set(BillCirculateRelationConstants.BIZEVENTID, bizEventId);
    }

    @SimplePropertyAttribute(name = BillCirculateRelationConstants.BIZTRACEDESC)
    @Override
    public ILocaleString getBizTraceDesc() {
        // Read with getLocaleString, so the description can keep one text per language rather than
        // a single string.
        return this.dynamicObject.getLocaleString(BillCirculateRelationConstants.BIZTRACEDESC);
    }

    @Override
    public void setBizTraceDesc(ILocaleString bizTraceDesc) {
        this.dynamicObject.set(BillCirculateRelationConstants.BIZTRACEDESC, bizTraceDesc);
    }

    @SimplePropertyAttribute(name = BillCirculateRelationConstants.ACTIVITYTYPE)
    @Override
    public String getActivityType() {
        // Holds the element type name, such as UserTask or StartSignalEvent, which the manager
        // compares against when updating.
        return this.dynamicObject.getString(BillCirculateRelationConstants.ACTIVITYTYPE);
    }

    @Override
    public void setActivityType(String activityType) {
        this.dynamicObject.set(BillCirculateRelationConstants.ACTIVITYTYPE, activityType);
    }

    @SimplePropertyAttribute(name = BillCirculateRelationConstants.BILLNO)
    @Override
    public String getBillNo() {
        // The bill number is not part of the key the manager uses to find existing rows.
        return this.dynamicObject.getString(BillCirculateRelationConstants.BILLNO);
    }

    @Override
    public void setBillNo(String billNo) {
        this.dynamicObject.set(BillCirculateRelationConstants.BILLNO, billNo);
    }

    @SimplePropertyAttribute(name = BillCirculateRelationConstants.STATUS)
    @Override
    public String getStatus() {
        return this.dynamicObject.getString(BillCirculateRelationConstants.STATUS);
    }

    @Override
    public void setStatus(String status) {
        this.dynamicObject.set(BillCirculateRelationConstants.STATUS, status);
    }

    @Override
    public String getType() {
        // Unlike the getters above, this one and the creator and modifier getters carry no
        // property annotation.
        return this.dynamicObject.getString(BillCirculateRelationConstants.TYPE);
    }

    @Override
    public void setType(String type) {
        this.dynamicObject.set(BillCirculateRelationConstants.TYPE, type);
    }

    @Override
    public Long getCreatorId() {
        // Creator and modifier ids are stored in the backing object like the other fields, but
        // they are left out of getPersistentState and of the manager's select list.
        return this.dynamicObject.getLong(BillCirculateRelationConstants.CREATORID);
    }

    @Override
    public void setCreatorId(Long creatorId) {
        this.dynamicObject.set(BillCirculateRelationConstants.CREATORID, creatorId);
    }

    @Override
    public Long getModifierId() {
        return this.dynamicObject.getLong(BillCirculateRelationConstants.MODIFIERID);
    }

    @Override
    public void setModifierId(Long modifierId) {
        this.dynamicObject.set(BillCirculateRelationConstants.MODIFIERID, modifierId);
    }
}
