/*
 * Subject settings for one bill entity: its ids and keys as strings, and its names and subjects as
 * locale text. Each property has both a getter and a setter, all backed by named fields.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.dataentity.entity.ILocaleString;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

public interface BillSubjectModelEntity extends Entity {

    /**
     * Id, entity number, form keys, main field, plugin and organization are plain strings. Display
     * text uses ILocaleString.
     */
    String getBillId();

    ILocaleString getBillName();

    ILocaleString getBillSubject();

    ILocaleString getBillSubjectMob();

    ILocaleString getBillSubjectMobName();

    ILocaleString getBillSubjectName();

    String getBizTraceNo();

    ILocaleString getBizTraceNoDesc();

    String getEntityNumber();

    String getFormKey();

    String getMainField();

    String getMobileFormKey();

    String getPushStatusPlugin();

    String getReferOrganization();

    void setBillId(String billId);

    void setBizTraceNo(String bizTraceNo);

    void setBizTraceNoDesc(ILocaleString bizTraceNoDesc);

    void setEntityNumber(String entityNumber);

    void setFormKey(String formKey);

    void setMainField(String mainField);

    void setMobileFormKey(String mobileFormKey);

    void setPushStatusPlugin(String pushStatusPlugin);

    void setReferOrganization(String referOrganization);

    void setBillName(ILocaleString billName);

    void setBillSubject(ILocaleString billSubject);

    void setBillSubjectMob(ILocaleString billSubjectMob);

    void setBillSubjectMobName(ILocaleString billSubjectMobName);

    void setBillSubjectName(ILocaleString billSubjectName);

    /**
     * The form key names are locale text, unlike the form keys themselves.
     */
    void setFormKeyName(ILocaleString formKeyName);

    void setMobileFormKeyName(ILocaleString mobileFormKeyName);

    ILocaleString getFormKeyName();

    ILocaleString getMobileFormKeyName();
}
