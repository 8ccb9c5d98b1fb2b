package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;


public class ConditionalEntityImpl extends AbstractEntity implements ConditionalEntity {

    private static final long serialVersionUID = 1L;

    public ConditionalEntityImpl() {
    }

    public ConditionalEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_conditional";
    }

    @Override
    public String getEntitynumber() {
        return dynamicObject.getString("entitynumber");
    }

    @Override
    public String getOperation() {
        return dynamicObject.getString("operation");
    }

    @Override
    public String getParamnumber() {
        return dynamicObject.getString("paramnumber");
    }

    @Override
    public String getValue() {
        return dynamicObject.getString("value");
    }

    @Override
    public String getValuetype() {
        return dynamicObject.getString("valuetype");
    }
}
