/*
 * Bill subject model backed by a wf_billsubjectmodel data object. Each accessor reads or writes
 * one property by its string key, with no fields of its own. Locale properties go through
 * getLocaleString and plain ones through getString, so a property must be read with the method
 * that matches its stored type.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.dataentity.entity.ILocaleString;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class BillSubjectModelEntityImpl extends AbstractEntity implements BillSubjectModelEntity {

    private static final long serialVersionUID = 1L;

    public BillSubjectModelEntityImpl() {
    }

    public BillSubjectModelEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    /**
     * Must name the same entity as BillSubjectModelEntityManagerImpl.getEntityName, which also
     * returns "wf_billsubjectmodel".
     */
    @Override
    public String getDynObjTypeName() {
        return "wf_billsubjectmodel";
    }

    /**
     * Keys are plain strings, so a misspelt key only shows up when run, not at compile time.
     */
    @Override
    public String getBillId() {
        return dynamicObject.getString("billId");
    }

    /**
     * Locale getters return the whole ILocaleString, leaving the choice of language to the caller.
     */
    @Override
    public ILocaleString getBillName() {
        return dynamicObject.getLocaleString("billName");
    }

    @Override
    public ILocaleString getBillSubject() {
        return dynamicObject.getLocaleString("billSubject");
    }

    @Override
    public ILocaleString getBillSubjectMob() {
        return dynamicObject.getLocaleString("billSubjectMob");
    }

    @Override
    public ILocaleString getBillSubjectMobName() {
        return dynamicObject.getLocaleString("billSubjectMobName");
    }

    @Override
    public ILocaleString getBillSubjectName() {
        return dynamicObject.getLocaleString("billSubjectName");
    }

    /**
     * Shares the "bizTraceNo" key with setBizTraceNo below. The two must stay spelt alike.
     */
    @Override
    public String getBizTraceNo() {
        return dynamicObject.getString("bizTraceNo");
    }

    /**
     * The description is locale text, while bizTraceNo itself is a plain string.
     */
    @Override
    public ILocaleString getBizTraceNoDesc() {
        return dynamicObject.getLocaleString("bizTraceNoDesc");
    }

    @Override
    public String getEntityNumber() {
        return dynamicObject.getString("entityNumber");
    }

    @Override
    public String getFormKey() {
        return dynamicObject.getString("formKey");
    }

    @Override
    public String getMainField() {
        return dynamicObject.getString("mainField");
    }

    @Override
    public String getMobileFormKey() {
        return dynamicObject.getString("mobileFormKey");
    }

    /**
     * Returns whatever string was stored, without checking that it names a real plugin.
     */
    @Override
    public String getPushStatusPlugin() {
        return dynamicObject.getString("pushStatusPlugin");
    }

    @Override
    public String getReferOrganization() {
        return dynamicObject.getString("referOrganization");
    }

    /**
     * Setters store the value as given, with no null or format check.
     */
    @Override
    public void setBillId(String billId) {
        dynamicObject.set("billId", billId);
    }

    @Override
    public void setBizTraceNo(String bizTraceNo) {
        dynamicObject.set("bizTraceNo", bizTraceNo);
    }

    /**
     * The ILocaleString object is stored as passed, so any edit to that object after the call goes
     * with it.
     */
    @Override
    public void setBizTraceNoDesc(ILocaleString bizTraceNoDesc) {
        dynamicObject.set("bizTraceNoDesc", bizTraceNoDesc);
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
    public void setMainField(String mainField) {
        dynamicObject.set("mainField", mainField);
    }

    @Override
    public void setMobileFormKey(String mobileFormKey) {
        dynamicObject.set("mobileFormKey", mobileFormKey);
    }

    @Override
    public void setPushStatusPlugin(String pushStatusPlugin) {
        dynamicObject.set("pushStatusPlugin", pushStatusPlugin);
    }

    @Override
    public void setReferOrganization(String referOrganization) {
        dynamicObject.set("referOrganization", referOrganization);
    }

    /**
     * Writes the same "billName" key that getBillName reads.
     */
    @Override
    public void setBillName(ILocaleString billName) {
        dynamicObject.set("billName", billName);
    }

    @Override
    public void setBillSubject(ILocaleString billSubject) {
        dynamicObject.set("billSubject", billSubject);
    }

    @Override
    public void setBillSubjectMob(ILocaleString billSubjectMob) {
        dynamicObject.set("billSubjectMob", billSubjectMob);
    }

    @Override
    public void setBillSubjectMobName(ILocaleString billSubjectMobName) {
        dynamicObject.set("billSubjectMobName", billSubjectMobName);
    }

    @Override
    public void setBillSubjectName(ILocaleString billSubjectName) {
        dynamicObject.set("billSubjectName", billSubjectName);
    }

    /**
     * Pairs with getFormKeyName further down, through the shared "formKeyName" key.
     */
    @Override
    public void setFormKeyName(ILocaleString formKeyName) {
        dynamicObject.set("formKeyName", formKeyName);
    }

    @Override
    public void setMobileFormKeyName(ILocaleString mobileFormKeyName) {
        dynamicObject.set("mobileFormKeyName", mobileFormKeyName);
    }

    /**
     * Returns the locale text set by setFormKeyName. It is unrelated to the formKey string itself.
     */
    @Override
    public ILocaleString getFormKeyName() {
        return dynamicObject.getLocaleString("formKeyName");
    }

    /**
     * Reads "mobileFormKeyName", the key that setMobileFormKeyName writes.
     */
    @Override
    public ILocaleString getMobileFormKeyName() {
        return dynamicObject.getLocaleString("mobileFormKeyName");
    }
}
