/*
 * Represents one workflow process category as a typed view over a wrapped DynamicObject. Each
 * getter and setter reads or writes a single named property of that object, so the object holds
 * all the state. Categories form a tree through parentid and isleaf, and applicationid ties a
 * category to an application or a cloud. getPersistentState gathers the current property values
 * into a map keyed by the same lowercase names.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * 流程分类表
 *
 */
public class ProcessCategoryEntityImpl extends AbstractEntity implements ProcessCategoryEntity, Serializable {

    private static final long serialVersionUID = 7616991397092057049L;

    public ProcessCategoryEntityImpl() {

    }

    /**
     * Wraps an existing record, so the accessors read its stored values directly.
     */
    public ProcessCategoryEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public Object getPersistentState() {
        // A fresh map is built on each call. The id is put even when it is null, but every other
        // field is put only when non-null, so a category with no description yields no description
        // key.
        Map<String, Object> persistentState = new HashMap<>();
        Long id = getId();
        persistentState.put("id", id);
        String number = this.getNumber();
        if (number != null) {
            persistentState.put("number", number);
        }
        Boolean isLeaf = this.isLeaf();
        if (isLeaf != null) {
            persistentState.put("isleaf", isLeaf);
        }
        Long parentId = this.getParentId();
        if (parentId != null) {
            persistentState.put("parentid", parentId);
        }
        String name = this.getName();
        if (name != null) {
            persistentState.put("name", name);
        }
        String description = this.getDescription();
        if (description != null) {
            persistentState.put("description", description);
        }
        String applicationId = this.getApplicationId();
        if (applicationId != null) {
            persistentState.put("applicationid", applicationId);
        }

        // create and modify
        this.addToCreateAndModifyDate(persistentState);
        // Returned after addToCreateAndModifyDate has added the base class's date entries to the
        // same map.
        return persistentState;
    }

    @Override
    @SimplePropertyAttribute(name = "number")
    public String getNumber() {
        return dynamicObject.getString("number");
    }

    @Override
    public void setNumber(String number) {
        dynamicObject.set("number", number);
    }


    @Override
    @SimplePropertyAttribute(name = "isleaf")
    public Boolean isLeaf() {
        // The manager's insert branches on this flag to choose between the application's cloud
        // category and the root as the parent.
        return dynamicObject.getBoolean("isleaf");
    }

    @Override
    public void setLeaf(Boolean isLeaf) {
        dynamicObject.set("isleaf", isLeaf);
    }


    @Override
    @SimplePropertyAttribute(name = "parentid")
    public Long getParentId() {
        // Read through normalizeId, like creatorid and modifierid below, while setParentId stores
        // the value unchanged.
        return normalizeId(dynamicObject.getLong("parentid"));
    }

    @Override
    public void setParentId(Long parentId) {
        dynamicObject.set("parentid", parentId);
    }


    @Override
    @SimplePropertyAttribute(name = "name")
    public String getName() {
        return dynamicObject.getString("name");
    }

    @Override
    public void setName(String name) {
        dynamicObject.set("name", name);
    }


    @Override
    @SimplePropertyAttribute(name = "description")
    public String getDescription() {
        return dynamicObject.getString("description");
    }

    @Override
    public void setDescription(String description) {
        dynamicObject.set("description", description);
    }


    @Override
    @SimplePropertyAttribute(name = "applicationid")
    public String getApplicationId() {
        // This is the key the manager searches by. A cloud-level category stores its cloud's id
        // here instead of an application id.
        return dynamicObject.getString("applicationid");
    }

    @Override
    public void setApplicationId(String applicationid) {
        dynamicObject.set("applicationid", applicationid);
    }


    @Override
    @SimplePropertyAttribute(name = "creatorid")
    public Long getCreatorId() {
        return normalizeId(dynamicObject.getLong("creatorid"));
    }

    @Override
    public void setCreatorId(Long creatorId) {
        dynamicObject.set("creatorid", creatorId);
    }


    @Override
    @SimplePropertyAttribute(name = "modifierid")
    public Long getModifierId() {
        return normalizeId(dynamicObject.getLong("modifierid"));
    }

    @Override
    public void setModifierId(Long modifierId) {
        dynamicObject.set("modifierid", modifierId);
    }

    @Override
    public String getDynObjTypeName() {
        // Matches the name the manager returns from getEntityName, so both refer to the same data
        // entity.
        return "wf_processcagetory";
    }


}
