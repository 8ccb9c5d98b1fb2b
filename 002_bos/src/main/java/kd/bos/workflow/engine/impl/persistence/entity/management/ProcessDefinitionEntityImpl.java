/*
 * Backs a process definition with a DynamicObject of type wf_processdefinition; each accessor
 * reads or writes one named property of it. Id getters pass the raw long through normalizeId, and
 * text getters use getString. Setters write their value as given, with no checks or conversion.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.dataentity.entity.ILocaleString;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class ProcessDefinitionEntityImpl extends AbstractEntity implements ProcessDefinitionEntity {

    private static final long serialVersionUID = 1L;

    public ProcessDefinitionEntityImpl() {
    }

    /**
     * Wraps the given data object; every accessor below works on that object directly, so a setter
     * call changes it in place.
     */
    public ProcessDefinitionEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        // Matches the entity name that ProcessDefinitionEntityManagerImpl reads and writes.
        return "wf_processdefinition";
    }

    @Override
    public String getEnable() {
        // Returned as text; the manager counts a definition as enabled only when this equals
        // "enable".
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
        // Goes through normalizeId instead of returning the raw long from getLong, as every id
        // getter here does.
        return normalizeId(dynamicObject.getLong("modelId"));
    }

    @Override
    public ILocaleString getName() {
        // The localized name as held by the property, not a single-language string.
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

    @Override
    public void setDeploymentId(Long deploymentId) {
        dynamicObject.set("deploymentId", deploymentId);
    }

    @Override
    public void setEnable(Object enable) {
        // Accepts any object; the enabled check elsewhere compares the text read back by getEnable
        // with "enable".
        dynamicObject.set("enable", enable);
    }

    @Override
    public void setEntraBill(Object entraBill) {
        dynamicObject.set("entraBill", entraBill);
    }

    @Override
    public void setKey(String key) {
        dynamicObject.set("key", key);
    }

    @Override
    public void setModelId(Long modelId) {
        dynamicObject.set("modelId", modelId);
    }

    @Override
    public void setName(Object name) {
        dynamicObject.set("name", name);
    }

    @Override
    public void setResourceId(Long resourceId) {
        dynamicObject.set("resourceId", resourceId);
    }

    @Override
    public void setType(Object type) {
        // Stored as given; the manager later compares getType with "BizFlow" to pick business-flow
        // definitions.
        dynamicObject.set("type", type);
    }

    @Override
    public void setVersion(String version) {
        dynamicObject.set("version", version);
    }

    @Override
    public Long getDeploymentId() {
        return normalizeId(dynamicObject.getLong("deploymentId"));
    }
}
