/*
 * The dead letter form of the event job entity, stored as evt_deadletterjob, which adds the
 * exception stack text as a property of the underlying dynamic object.
 */
package kd.bos.bec.engine.persistence.job;

import kd.bos.dataentity.entity.DynamicObject;

public class EvtDeadLetterJobEntityImpl extends EvtJobEntityImpl implements EvtDeadLetterJobEntity {

    private static final long serialVersionUID = 1L;

    public EvtDeadLetterJobEntityImpl() {
    }

    public EvtDeadLetterJobEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "evt_deadletterjob";
    }

    @Override
    public String getExceptionStackMessage() {
        // Read from and written to the exceptionStackMessage property.
        return dynamicObject.getString("exceptionStackMessage");
    }

    @Override
    public void setExceptionStackMessage(String exceptionStackMessage) {
        dynamicObject.set("exceptionStackMessage", exceptionStackMessage);
    }
}
