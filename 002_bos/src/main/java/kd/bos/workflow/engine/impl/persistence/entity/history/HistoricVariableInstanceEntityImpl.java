package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;


public class HistoricVariableInstanceEntityImpl extends AbstractEntity implements HistoricVariableInstanceEntity {

    private static final long serialVersionUID = 1L;

    public HistoricVariableInstanceEntityImpl() {
    }

    public HistoricVariableInstanceEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_hivarinst";
    }

    @Override
    public String getDoubleValue() {
        return dynamicObject.getString("doubleValue");
    }

    @Override
    public String getTextValue() {
        return dynamicObject.getString("textValue");
    }
}
