/*
 * Binds change log records to the wf_modeldatachangelog dynamic object type. The class declares no
 * accessors of its own beyond the type name.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class ModelDataChangeLogEntityImpl extends AbstractEntity implements ModelDataChangeLogEntity {

    private static final long serialVersionUID = 1L;

    public ModelDataChangeLogEntityImpl() {
    }

    public ModelDataChangeLogEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_modeldatachangelog";
    }
}
