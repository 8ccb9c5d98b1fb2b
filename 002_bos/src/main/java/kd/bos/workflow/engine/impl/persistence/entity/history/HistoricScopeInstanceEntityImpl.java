package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;


public abstract class HistoricScopeInstanceEntityImpl extends AbstractEntity implements HistoricScopeInstanceEntity {

    private static final long serialVersionUID = 1L;

    public HistoricScopeInstanceEntityImpl() {
    }

    public HistoricScopeInstanceEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }
}
