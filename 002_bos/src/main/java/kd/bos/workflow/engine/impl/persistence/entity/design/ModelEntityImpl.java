/*
 * Wraps one "wf_model" DynamicObject and exposes its columns as the typed properties of a process
 * model. Each getter reads one named property of the wrapped object and each setter writes one, so
 * the string keys here must match the entity's property names exactly, including casings such as
 * "bPMNXMLID" and "pNGID". Id getters pass the stored long through the inherited normalizeId,
 * while string and boolean getters return the raw value. Several properties also have setter
 * overloads that take a primitive long or another type, convert it, and delegate, so every path
 * for one property ends in the same set call.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.dataentity.entity.ILocaleString;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class ModelEntityImpl extends AbstractEntity implements ModelEntity {

    private static final long serialVersionUID = 1L;

    public ModelEntityImpl() {
    }

    public ModelEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        // Matches the entity name that ModelEntityManagerImpl.getEntityName returns; change both
        // together.
        return "wf_model";
    }

    @Override
    public void setName(ILocaleString aName) {
        // Both setName overloads write the same "name" property, one with a multilingual
        // ILocaleString and one with plain text. getName always reads it back through
        // getLocaleString.
        dynamicObject.set("name", aName);
    }

    @Override
    public void setName(String name) {
        dynamicObject.set("name", name);
    }

    @Override
    public Long getBPMNXMLID() {
        // Reads the id as a long and passes it through normalizeId; every Long getter in this
        // class takes this same route.
        return normalizeId(dynamicObject.getLong("bPMNXMLID"));
    }

    @Override
    public void setBPMNXMLID(Long id) {
        dynamicObject.set("bPMNXMLID", id);
    }

    @Override
    public Long getPNGID() {
        return normalizeId(dynamicObject.getLong("pNGID"));
    }

    @Override
    public void setPNGID(Long id) {
        dynamicObject.set("pNGID", id);
    }

    @Override
    public Long getGraphId() {
        return normalizeId(dynamicObject.getLong("graphId"));
    }

    @Override
    public void setGraphId(Long graphId) {
        dynamicObject.set("graphId", graphId);
    }

    @Override
    public String getEntraBillId() {
        // The bill id is kept as text rather than as a Long, so it does not go through
        // normalizeId.
        return dynamicObject.getString("entraBillId");
    }

    @Override
    public void setEntraBillId(String entraBillId) {
        dynamicObject.set("entraBillId", entraBillId);
    }

    @Override
    public ILocaleString getDescription() {
        // The description has a String setter and an ILocaleString setter, and both write
        // "description", but it is read back only as an ILocaleString.
        return dynamicObject.getLocaleString("description");
    }

    @Override
    public void setDescription(String description) {
        dynamicObject.set("description", description);
    }

    @Override
    public String getEntraBill() {
        return dynamicObject.getString("entraBill");
    }

    @Override
    public void setEntraBill(String entraBill) {
        dynamicObject.set("entraBill", entraBill);
    }

    @Override
    public Long getOrgUnitId() {
        return normalizeId(dynamicObject.getLong("orgUnitId"));
    }

    @Override
    public void setOrgUnitId(Long orgUnitId) {
        dynamicObject.set("orgUnitId", orgUnitId);
    }

    public void setOrgUnitId(long orgUnitId) {
        // Boxes the primitive and calls the Long overload, so both overloads write the same
        // orgUnitId property.
        setOrgUnitId(Long.valueOf(orgUnitId));
    }

    @Override
    public String getOrgViewId() {
        return dynamicObject.getString("orgViewId");
    }

    @Override
    public void setOrgViewId(String orgViewId) {
        dynamicObject.set("orgViewId", orgViewId);
    }

    @Override
    public String getOperation() {
        return dynamicObject.getString("operation");
    }

    @Override
    public void setOperation(String operation) {
        dynamicObject.set("operation", operation);
    }

    @Override
    public String getType() {
        return dynamicObject.getString("type");
    }

    @Override
    public void setType(String type) {
        dynamicObject.set("type", type);
    }

    @Override
    public void setModifierId(Long modifierId) {
        dynamicObject.set("modifierId", modifierId);
    }

    public void setModifierId(long modifierId) {
        // Same boxing delegation as setOrgUnitId(long); setCreatorId(long) below works the same
        // way for creatorId.
        setModifierId(Long.valueOf(modifierId));
    }

    @Override
    public Long getModifierId() {
        return normalizeId(dynamicObject.getLong("modifierId"));
    }

    @Override
    public void setCreatorId(Long creatorId) {
        dynamicObject.set("creatorId", creatorId);
    }

    public void setCreatorId(long creatorId) {
        setCreatorId(Long.valueOf(creatorId));
    }

    @Override
    public Long getCreatorId() {
        return normalizeId(dynamicObject.getLong("creatorId"));
    }

    @Override
    public void setPublish(boolean publish) {
        // publish and discard are stored as two independent booleans, each set on its own.
        dynamicObject.set("publish", publish);
    }

    @Override
    public boolean isPublish() {
        return dynamicObject.getBoolean("publish");
    }

    @Override
    public void setDiscard(boolean discard) {
        dynamicObject.set("discard", discard);
    }

    @Override
    public boolean isDiscard() {
        return dynamicObject.getBoolean("discard");
    }

    @Override
    public String getApplicationId() {
        return dynamicObject.getString("applicationId");
    }

    @Override
    public void setApplicationId(String applicationId) {
        dynamicObject.set("applicationId", applicationId);
    }

    @Override
    public String getBusinessId() {
        return dynamicObject.getString("businessId");
    }

    @Override
    public void setBusinessId(String businessId) {
        dynamicObject.set("businessId", businessId);
    }

    @Override
    public void setDescription(ILocaleString description) {
        dynamicObject.set("description", description);
    }

    @Override
    public ILocaleString getName() {
        return dynamicObject.getLocaleString("name");
    }

    @Override
    public String getKey() {
        return dynamicObject.getString("key");
    }

    @Override
    public void setKey(String key) {
        dynamicObject.set("key", key);
    }

    @Override
    public String getCategory() {
        return dynamicObject.getString("category");
    }

    @Override
    public void setCategory(String category) {
        dynamicObject.set("category", category);
    }

    public void setCategory(Long category) {
        // String.valueOf turns the Long id into its decimal text, so 1024 is stored as "1024". A
        // null Long becomes the text "null", because this call resolves to String.valueOf(Object).
        setCategory(String.valueOf(category));
    }

    @Override
    public String getVersion() {
        return dynamicObject.getString("version");
    }

    @Override
    public void setVersion(String version) {
        dynamicObject.set("version", version);
    }

    @Override
    public Long getDeploymentId() {
        return normalizeId(dynamicObject.getLong("deploymentId"));
    }

    @Override
    public void setDeploymentId(Long deploymentId) {
        dynamicObject.set("deploymentId", deploymentId);
    }

    /** 上级流程（模型复制自的流程） */
    public void setParentprocid(Long parentprocid) {
        // Uses the shared DesignConstants.PARENTPROCID key rather than a literal. The getter below
        // reads through the same constant, so the two stay in step if the key changes.
        dynamicObject.set(DesignConstants.PARENTPROCID, parentprocid);
    }

    public Long getParentprocid() {
        return normalizeId(dynamicObject.getLong(DesignConstants.PARENTPROCID));
    }
}
