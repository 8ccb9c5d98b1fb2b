/*
 * Suspended job backed by a wf_suspendedjob data object. Its exclusive flag is read from the
 * stored "exclusive" property on each call.
 */
package kd.bos.workflow.engine.impl.persistence.entity.job;

import kd.bos.dataentity.entity.DynamicObject;

public class SuspendedJobEntityImpl extends AbstractJobEntityImpl implements SuspendedJobEntity {

    private static final long serialVersionUID = 1L;

    public SuspendedJobEntityImpl() {
    }

    public SuspendedJobEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_suspendedjob";
    }

    @Override
    public boolean isExclusive() {
        return dynamicObject.getBoolean("exclusive");
    }
}
