/*
 * Timer variant of the event job entity. It keeps every field and behaviour of EvtJobEntityImpl
 * and only reports evt_timerjob as its dynamic object type.
 */
package kd.bos.bec.engine.persistence.job;

import kd.bos.dataentity.entity.DynamicObject;

public class EvtTimerJobEntityImpl extends EvtJobEntityImpl implements EvtTimerJobEntity {

    private static final long serialVersionUID = 1L;

    public EvtTimerJobEntityImpl() {
    }

    public EvtTimerJobEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "evt_timerjob";
    }
}
