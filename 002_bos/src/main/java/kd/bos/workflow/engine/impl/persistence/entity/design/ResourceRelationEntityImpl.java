/*
 * Wraps one "wf_resourcerelation" DynamicObject and maps each ResourceRelationEntity accessor onto
 * a property of the same name. Id getters pass the stored long through the inherited normalizeId,
 * while the version and procNumber getters return the stored strings unchanged. Setters write
 * values straight into the wrapped object, and nothing here links an original field to its new
 * twin, so callers must fill both sides themselves.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class ResourceRelationEntityImpl extends AbstractEntity implements ResourceRelationEntity {

    private static final long serialVersionUID = 1L;

    public ResourceRelationEntityImpl() {
    }

    public ResourceRelationEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        // Must match the entity name that ResourceRelationEntityManagerImpl.getEntityName returns;
        // change both together.
        return "wf_resourcerelation";
    }

    @Override
    public Long getOriginalModelId() {
        // Every Long getter in this class takes this same normalizeId route.
        return normalizeId(dynamicObject.getLong("originalModelId"));
    }

    @Override
    public Long getOriginalResourceId() {
        return normalizeId(dynamicObject.getLong("originalResourceId"));
    }

    @Override
    public String getOriginalVersion() {
        // Original and new versions are both held as strings and are returned without any
        // conversion.
        return dynamicObject.getString("originalVersion");
    }

    @Override
    public void setNewModelId(Long newModelId) {
        // The new* setters are independent of the original* setters; setting one side leaves the
        // other side as it was.
        dynamicObject.set("newModelId", newModelId);
    }

    @Override
    public void setNewProcdefId(Long newProcdefId) {
        dynamicObject.set("newProcdefId", newProcdefId);
    }

    @Override
    public void setNewResourceId(Long newResourceId) {
        dynamicObject.set("newResourceId", newResourceId);
    }

    @Override
    public void setNewVersion(String newVersion) {
        dynamicObject.set("newVersion", newVersion);
    }

    @Override
    public void setOriginalModelId(Long originalModelId) {
        dynamicObject.set("originalModelId", originalModelId);
    }

    @Override
    public void setOriginalProcdefId(Long originalProcdefId) {
        dynamicObject.set("originalProcdefId", originalProcdefId);
    }

    @Override
    public void setOriginalResourceId(Long originalResourceId) {
        dynamicObject.set("originalResourceId", originalResourceId);
    }

    @Override
    public void setOriginalVersion(String originalVersion) {
        dynamicObject.set("originalVersion", originalVersion);
    }

    @Override
    public void setProcNumber(String procNumber) {
        // procNumber has no original/new counterpart and is read back raw by getProcNumber.
        dynamicObject.set("procNumber", procNumber);
    }

    @Override
    public Long getNewModelId() {
        return normalizeId(dynamicObject.getLong("newModelId"));
    }

    @Override
    public Long getNewProcdefId() {
        return normalizeId(dynamicObject.getLong("newProcdefId"));
    }

    @Override
    public Long getNewResourceId() {
        return normalizeId(dynamicObject.getLong("newResourceId"));
    }

    @Override
    public String getNewVersion() {
        return dynamicObject.getString("newVersion");
    }

    @Override
    public Long getOriginalProcdefId() {
        return normalizeId(dynamicObject.getLong("originalProcdefId"));
    }

    @Override
    public String getProcNumber() {
        return dynamicObject.getString("procNumber");
    }
}
