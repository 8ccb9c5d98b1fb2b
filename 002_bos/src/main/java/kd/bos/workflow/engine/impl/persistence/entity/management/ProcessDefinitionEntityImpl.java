package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.dataentity.entity.ILocaleString;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;


public class ProcessDefinitionEntityImpl extends AbstractEntity implements ProcessDefinitionEntity {

    private static final long serialVersionUID = 1L;

    public ProcessDefinitionEntityImpl() {
    }

    public ProcessDefinitionEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_processdefinition";
    }

    @Override
    public String getEnable() {
        return dynamicObject.getString("enable");
    }

    @Override
    public String getEntraBill() {
        return dynamicObject.getString("entraBill");
    }

    @Override
    public String getKey() {
        return dynamicObject.getString("key");
    }

    @Override
    public Long getModelId() {
        return normalizeId(dynamicObject.getLong("modelId"));
    }

    @Override
    public ILocaleString getName() {
        return dynamicObject.getLocaleString("name");
    }

    @Override
    public Long getResourceId() {
        return normalizeId(dynamicObject.getLong("resourceId"));
    }

    @Override
    public String getType() {
        return dynamicObject.getString("type");
    }

    @Override
    public String getVersion() {
        return dynamicObject.getString("version");
    }

    @Override
    public Long getOrgUnitId() {
        return normalizeId(dynamicObject.getLong("orgUnitId"));
    }
}
