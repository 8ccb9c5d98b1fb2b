/*
 * Backs a task mark with a dynamic object of type wf_taskmark, mapping number and value straight
 * to same-named string properties with no checks or conversion.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class TaskMarkEntityImpl extends AbstractEntity implements TaskMarkEntity {

    private static final long serialVersionUID = 1L;

    public TaskMarkEntityImpl() {
    }

    public TaskMarkEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        // The properties number and value used below must exist on this type.
        return "wf_taskmark";
    }

    @Override
    public String getNumber() {
        return dynamicObject.getString("number");
    }

    @Override
    public void setNumber(String number) {
        dynamicObject.set("number", number);
    }

    @Override
    public String getValue() {
        return dynamicObject.getString("value");
    }

    @Override
    public void setValue(String value) {
        dynamicObject.set("value", value);
    }
}
