/*
 * Backs a participant model with a wf_participantmodel dynamic object, where each scalar getter
 * and setter reads or writes one named key. Id getters pass through the inherited normalizeId. Two
 * values live only in transient fields, the loaded conditional rule object and the collaboration
 * parameter list, and neither is written to the dynamic object. This class sets the stored
 * condRuleId and the in-memory condrule separately and does not keep them in step. clone copies
 * the stored properties, including id, but not the transient fields.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;
import kd.bos.dataentity.metadata.IDataEntityProperty;

import java.util.List;
import kd.bos.dataentity.entity.ILocaleString;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class ParticipantModelEntityImpl extends AbstractEntity implements ParticipantModelEntity {

    private static final long serialVersionUID = 1L;
    /**
     * Rule object held alongside the stored condRuleId. Being transient, it is dropped by Java
     * serialization, and it is null until setCondrule is called.
     */
    private transient ConditionalRuleEntity condrule;
    /**
     * Parameter list held only in memory. getCollaborationParams creates it on demand.
     */
    private transient List<CollaborationParam> collaborationParams;

    public ParticipantModelEntityImpl() {
    }

    public ParticipantModelEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_participantmodel";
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
    public String getConditionExpression() {
        return dynamicObject.getString("conditionExpression");
    }

    @Override
    public void setConditionExpression(String conditionExpression) {
        dynamicObject.set("conditionExpression", conditionExpression);
    }

    @Override
    public String getValue() {
        return dynamicObject.getString("value");
    }

    @Override
    public void setValue(String value) {
        dynamicObject.set("value", value);
    }

    @Override
    public String getDescription() {
        // Description here is a plain string, unlike the locale-string description of a
        // conditional rule.
        return dynamicObject.getString("description");
    }

    @Override
    public void setDescription(String description) {
        dynamicObject.set("description", description);
    }

    @Override
    public String getMainDescription() {
        return dynamicObject.getString("mainDescription");
    }

    @Override
    public void setMainDescription(String mainDescription) {
        dynamicObject.set("mainDescription", mainDescription);
    }

    @Override
    public Long getOrgUnitId() {
        return normalizeId(dynamicObject.getLong("orgUnitId"));
    }

    @Override
    public void setOrgUnitId(Long orgUnitId) {
        dynamicObject.set("orgUnitId", orgUnitId);
    }

    @Override
    public Long getRoleId() {
        return normalizeId(dynamicObject.getLong("roleId"));
    }

    @Override
    public void setRoleId(Long roleId) {
        dynamicObject.set("roleId", roleId);
    }

    @Override
    public String getBusinessOrgField() {
        return dynamicObject.getString("businessOrgField");
    }

    @Override
    public void setBusinessOrgField(String businessOrgField) {
        dynamicObject.set("businessOrgField", businessOrgField);
    }

    @Override
    public String getReferencePerson() {
        return dynamicObject.getString("referencePerson");
    }

    @Override
    public void setReferencePerson(String referencePerson) {
        dynamicObject.set("referencePerson", referencePerson);
    }

    @Override
    public String getReportType() {
        return dynamicObject.getString("reportType");
    }

    @Override
    public void setReportType(String reportType) {
        dynamicObject.set("reportType", reportType);
    }

    @Override
    public String getPersonRelation() {
        return dynamicObject.getString("personRelation");
    }

    @Override
    public void setPersonRelation(String personRelation) {
        dynamicObject.set("personRelation", personRelation);
    }

    @Override
    public String getReferenceOrg() {
        return dynamicObject.getString("referenceOrg");
    }

    @Override
    public void setReferenceOrg(String referenceOrg) {
        dynamicObject.set("referenceOrg", referenceOrg);
    }

    @Override
    public String getOrgRelation() {
        return dynamicObject.getString("orgRelation");
    }

    @Override
    public void setOrgRelation(String orgRelation) {
        dynamicObject.set("orgRelation", orgRelation);
    }

    @Override
    public Long getModelId() {
        return normalizeId(dynamicObject.getLong("modelId"));
    }

    @Override
    public void setModelId(Long modelId) {
        dynamicObject.set("modelId", modelId);
    }

    @Override
    public Long getProcdefId() {
        return normalizeId(dynamicObject.getLong("procdefId"));
    }

    @Override
    public void setProcdefId(Long procdefId) {
        dynamicObject.set("procdefId", procdefId);
    }

    @Override
    public String getTaskActivityId() {
        return dynamicObject.getString("taskActivityId");
    }

    @Override
    public void setTaskActivityId(String taskActivityId) {
        dynamicObject.set("taskActivityId", taskActivityId);
    }

    @Override
    public ILocaleString getActivityName() {
        return dynamicObject.getLocaleString("activityName");
    }

    @Override
    public void setActivityName(ILocaleString activityName) {
        dynamicObject.set("activityName", activityName);
    }

    @Override
    public Long getCreatorId() {
        return normalizeId(dynamicObject.getLong("creatorId"));
    }

    @Override
    public void setCreatorId(Long creatorId) {
        dynamicObject.set("creatorId", creatorId);
    }

    @Override
    public Long getModifierId() {
        return normalizeId(dynamicObject.getLong("modifierId"));
    }

    @Override
    public void setModifierId(Long modifierId) {
        dynamicObject.set("modifierId", modifierId);
    }

    @Override
    public void setCondrule(ConditionalRuleEntity condrule) {
        // Only the in-memory reference changes and the stored condRuleId keeps its old value.
        // Callers that want the id stored must also call setCondRuleId.
        this.condrule = condrule;
    }

    @Override
    public ConditionalRuleEntity getCondrule() {
        return this.condrule;
    }

    @Override
    public Long getCondRuleId() {
        // Reads only the stored id. It is not derived from getCondrule.
        return normalizeId(dynamicObject.getLong("condRuleId"));
    }

    @Override
    public void setCondRuleId(Long condRuleId) {
        dynamicObject.set("condRuleId", condRuleId);
    }

    @Override
    public Boolean getDefaultCondition() {
        return dynamicObject.getBoolean("defaultCondition");
    }

    @Override
    public void setDefaultCondition(Boolean defaultCondition) {
        dynamicObject.set("defaultCondition", defaultCondition);
    }

    @Override
    public Boolean getRequired() {
        return dynamicObject.getBoolean("required");
    }

    @Override
    public void setRequired(Boolean required) {
        dynamicObject.set("required", required);
    }

    @Override
    public String getShowValue() {
        return dynamicObject.getString("showValue");
    }

    @Override
    public void setShowValue(String showValue) {
        dynamicObject.set("showValue", showValue);
    }

    @Override
    public Long getSchemeId() {
        return normalizeId(dynamicObject.getLong("schemeId"));
    }

    @Override
    public void setSchemeId(Long schemeId) {
        dynamicObject.set("schemeId", schemeId);
    }

    @Override
    public String getRelationType() {
        return dynamicObject.getString("relationType");
    }

    @Override
    public void setRelationType(String relationType) {
        dynamicObject.set("relationType", relationType);
    }

    @Override
    public List<CollaborationParam> getCollaborationParams() {
        // Never returns null. A missing list, including one cleared by
        // setCollaborationParams(null), is replaced by a new empty list. The same live list is
        // returned afterwards, so callers can add to it.
        if (collaborationParams == null) {
            collaborationParams = new java.util.ArrayList<>();
        }
        return this.collaborationParams;
    }

    @Override
    public void setCollaborationParams(List<CollaborationParam> collaborationParams) {
        // The given list is kept without a copy, so the caller and this entity share it.
        this.collaborationParams = collaborationParams;
    }

    @Override
    public Long getModelJsonPartId() {
        return normalizeId(dynamicObject.getLong("modelJsonPartId"));
    }

    @Override
    public void setModelJsonPartId(Long modelJsonPartId) {
        dynamicObject.set("modelJsonPartId", modelJsonPartId);
    }

    @Override
    public String getProperty() {
        return dynamicObject.getString("property");
    }

    @Override
    public void setProperty(String property) {
        dynamicObject.set("property", property);
    }

    /** 复制出一个同属性的参与人（含id），供模型克隆时使用 */
    @Override
    public ParticipantModelEntityImpl clone() {
        // Returning ParticipantModelEntityImpl instead of Object lets callers use the copy without
        // a cast. The copy starts from the no-argument constructor.
        ParticipantModelEntityImpl copy = new ParticipantModelEntityImpl();
        // When the new instance has no backing object, nothing is copied and the bare copy is
        // returned.
        if (copy.dynamicObject == null) {
            return copy;
        }
        // Properties are listed from this object's type and copied by name, so a property that the
        // copy's type lacks is skipped.
        for (IDataEntityProperty property : dynamicObject.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            // The id is copied too, so the copy names the same stored record as the original. The
            // conditional rule clone, by contrast, skips id.
            if (copy.dynamicObject.containsProperty(name)) {
                copy.dynamicObject.set(name, dynamicObject.get(name));
            }
        }
        // condrule and collaborationParams are not copied, so the copy's getCondrule gives null
        // and its getCollaborationParams gives a new empty list.
        return copy;
    }
}
