/*
 * Dead-letter job backed by a wf_deadletterjob data object, whose fields are read and written
 * straight on the inherited dynamicObject.
 */
package kd.bos.workflow.engine.impl.persistence.entity.job;

import kd.bos.dataentity.entity.DynamicObject;

public class DeadLetterJobEntityImpl extends AbstractJobEntityImpl implements DeadLetterJobEntity {

    private static final long serialVersionUID = 1L;

    public DeadLetterJobEntityImpl() {
    }

    public DeadLetterJobEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_deadletterjob";
    }

    /**
     * The getter and setter share the "exceptionStackMessage" key, so renaming one without the
     * other splits them apart.
     */
    @Override
    public String getExceptionStackMessage() {
        return dynamicObject.getString("exceptionStackMessage");
    }

    @Override
    public void setExceptionStackMessage(String exceptionStackMessage) {
        dynamicObject.set("exceptionStackMessage", exceptionStackMessage);
    }

    /**
     * Reads the stored "exclusive" flag on every call; nothing is cached.
     */
    @Override
    public boolean isExclusive() {
        return dynamicObject.getBoolean("exclusive");
    }
}
