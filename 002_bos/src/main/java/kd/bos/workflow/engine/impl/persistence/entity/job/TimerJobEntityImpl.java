/*
 * Timer job backed by a wf_timerjob data object. The exclusive flag is read from the stored
 * "exclusive" property on each call.
 */
package kd.bos.workflow.engine.impl.persistence.entity.job;

import kd.bos.dataentity.entity.DynamicObject;

public class TimerJobEntityImpl extends AbstractJobEntityImpl implements TimerJobEntity {

    private static final long serialVersionUID = 1L;

    public TimerJobEntityImpl() {
    }

    public TimerJobEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_timerjob";
    }

    @Override
    public boolean isExclusive() {
        return dynamicObject.getBoolean("exclusive");
    }
}
