/*
 * Wraps one "evt_log" DynamicObject as an EventLogEntity and maps each accessor onto a property of
 * the same name. Text fields are read raw with getString. The four Long link getters check the raw
 * value first and return null when it is absent, rather than going through normalizeId as the
 * design entities do. create() is a static factory that returns an empty instance typed as the
 * interface.
 */
package kd.bos.workflow.engine.impl.persistence.entity.event;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class EventLogEntityImpl extends AbstractEntity implements EventLogEntity {

    private static final long serialVersionUID = 1L;

    public EventLogEntityImpl() {
    }

    public EventLogEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        // The fixed type name of each record this class wraps.
        return "evt_log";
    }

    @Override
    public String getContent() {
        return dynamicObject.getString("content");
    }

    @Override
    public void setBusinesskey(String businesskey) {
        dynamicObject.set("businesskey", businesskey);
    }

    @Override
    public void setContent(String content) {
        dynamicObject.set("content", content);
    }

    @Override
    public void setEventnumber(String eventnumber) {
        dynamicObject.set("eventnumber", eventnumber);
    }

    @Override
    public void setScene(String scene) {
        dynamicObject.set("scene", scene);
    }

    @Override
    public String getBusinesskey() {
        return dynamicObject.getString("businesskey");
    }

    @Override
    public String getEventnumber() {
        return dynamicObject.getString("eventnumber");
    }

    @Override
    public String getScene() {
        return dynamicObject.getString("scene");
    }

    /** 新建一条事件日志 */
    public static EventLogEntity create() {
        // Builds the instance through the no-argument constructor and sets no property, so each
        // field stays unset until its setter runs.
        return new EventLogEntityImpl();
    }

    @Override
    public void setEntitynumber(String entitynumber) {
        dynamicObject.set("entitynumber", entitynumber);
    }

    @Override
    public void setEventid(Long eventid) {
        dynamicObject.set("eventid", eventid);
    }

    @Override
    public void setJobid(Long jobid) {
        dynamicObject.set("jobid", jobid);
    }

    @Override
    public void setServiceid(Long serviceid) {
        dynamicObject.set("serviceid", serviceid);
    }

    @Override
    public void setSubscribeid(Long subscribeid) {
        dynamicObject.set("subscribeid", subscribeid);
    }

    @Override
    public String getEntitynumber() {
        return dynamicObject.getString("entitynumber");
    }

    @Override
    public Long getEventid() {
        Object v = dynamicObject.get("eventid");
        // Reading the raw value first lets an unset eventid come back as null; only a stored value
        // goes through getLong and is boxed. The same check guards jobid, serviceid and
        // subscribeid below.
        return v == null ? null : dynamicObject.getLong("eventid");
    }

    @Override
    public Long getJobid() {
        Object v = dynamicObject.get("jobid");
        return v == null ? null : dynamicObject.getLong("jobid");
    }

    @Override
    public Long getServiceid() {
        Object v = dynamicObject.get("serviceid");
        return v == null ? null : dynamicObject.getLong("serviceid");
    }

    @Override
    public Long getSubscribeid() {
        Object v = dynamicObject.get("subscribeid");
        return v == null ? null : dynamicObject.getLong("subscribeid");
    }
}
