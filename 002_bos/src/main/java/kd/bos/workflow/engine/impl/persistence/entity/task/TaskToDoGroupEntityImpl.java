/*
 * Wraps a DynamicObject as a to-do group entity of type wf_tasktodogroup. It has two constructors:
 * one that is empty, and one that hands an existing DynamicObject to the base class.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class TaskToDoGroupEntityImpl extends AbstractEntity implements TaskToDoGroupEntity {

    private static final long serialVersionUID = 1L;

    public TaskToDoGroupEntityImpl() {
    }

    public TaskToDoGroupEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_tasktodogroup";
    }
}
