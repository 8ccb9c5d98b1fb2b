/*
 * Keeps a participant model configuration inside a DynamicObject of type wf_participantmodelconfig
 * and reads and writes it through string property keys. Each getter reads its key from the
 * inherited dynamicObject and each setter writes the value straight back into it, so there is no
 * separate field state to keep in sync. getPersistentState builds a name-to-value map from the
 * same getters. Because every accessor goes through dynamicObject, an instance needs a backing
 * object before any of them is called; the one-argument constructor supplies it.
 */
package kd.bos.workflow.engine.impl.persistence.entity.config;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.script.annotations.KSObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

@KSObject
public class ParticipantModelCfgEntityImpl extends AbstractEntity implements ParticipantModelCfgEntity, Serializable {
    private static final long serialVersionUID = 1L;

    public ParticipantModelCfgEntityImpl(){

    }

    /**
     * Wraps an existing row, so later setter calls change this DynamicObject itself.
     */
    public ParticipantModelCfgEntityImpl(DynamicObject dynamicObject){
       super(dynamicObject);
    }

    /**
     * Copies seven properties into a new map keyed by their column names: number, type, formid,
     * name, parser, applicationid and applicationname. Avatar is not in the map. The values are
     * read at call time, so the map shows the object's state at that moment.
     */
    @Override
    public Object getPersistentState() {
        Map<String, Object> params = new HashMap();
        params.put("number",getNumber());
        params.put("type", getType());
        params.put("formid", getFormId());
        params.put("name", getName());
        params.put("parser", getParser());
        params.put("applicationid", getApplicationId());
        params.put("applicationname",getApplicationName());
        return params;
    }

    /**
     * Gives the dynamic-object type that backs this entity; every key string used below is a
     * property name of that type.
     */
    @Override
    public String getDynObjTypeName() {
        return "wf_participantmodelconfig";
    }

    /**
     * The attribute binds this getter to the "number" property; each annotated getter below does
     * the same with the key it reads.
     */
    @Override
    @SimplePropertyAttribute(name="number")
    public String getNumber() {
        return dynamicObject.getString("number");
    }

    @Override
    public void setNumber(String number) {
        this.dynamicObject.set("number", number);
    }

    @Override
    @SimplePropertyAttribute(name="type")
    public String getType() {
        return dynamicObject.getString("type");
    }

    @Override
    public void setType(String type) {
        this.dynamicObject.set("type", type);
    }

    @Override
    @SimplePropertyAttribute(name="formid")
    public String getFormId() {
        return dynamicObject.getString("formid");
    }

    @Override
    public void setFormid(String formId) {
        this.dynamicObject.set("formid", formId);
    }

    @Override
    @SimplePropertyAttribute(name="name")
    public String getName() {
        return dynamicObject.getString("name");
    }

    @Override
    public void setName(String name) {
        this.dynamicObject.set("name", name);
    }

    @Override
    @SimplePropertyAttribute(name="parser")
    public String getParser() {
        return dynamicObject.getString("parser");
    }

    @Override
    public void setParser(String parser) {
        this.dynamicObject.set("parser", parser);
    }

    @Override
    @SimplePropertyAttribute(name="applicationid")
    public String getApplicationId() {
        return dynamicObject.getString("applicationid");
    }

    @Override
    public void setApplicationid(String applicationId) {
        this.dynamicObject.set("applicationid", applicationId);
    }

    @SimplePropertyAttribute(name="applicationname")
    @Override
    public String getApplicationName() {
        return dynamicObject.getString("applicationname");
    }

    @Override
    public void setApplicationName(String applicationName) {
        this.dynamicObject.set("applicationname", applicationName);
    }

    /**
     * Unlike the other getters, this one has no SimplePropertyAttribute, though it reads the
     * "avatar" key in the same way.
     */
    @Override
    public String getAvatar() {
        return dynamicObject.getString("avatar");
    }

    @Override
    public void setAvatar(String avatar) {
        this.dynamicObject.set("avatar",avatar);
    }
}
