/*
 * Binds the model-modify log entity to the wf_modelmodifylog dynamic object type. It declares no
 * fields or accessors of its own, only the two constructors and the type name.
 */
package kd.bos.workflow.engine.impl.persistence.entity.operationlog;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class ModelModifyLogEntityImpl extends AbstractEntity implements ModelModifyLogEntity {

    private static final long serialVersionUID = 1L;

    public ModelModifyLogEntityImpl() {
    }

    public ModelModifyLogEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_modelmodifylog";
    }
}
