/*
 * Base class for workflow persistence entities that keep their field values in a DynamicObject
 * rather than in Java fields; the id, createDate and modifyDate accessors read and write that
 * object by property name. The no-argument constructor builds an empty object whose type name
 * comes from the subclass's simple class name, while the other constructor wraps an existing
 * object. Separate inserted, updated and deleted flags, excluded from JSON, record the entity's
 * persistence state.
 */
package kd.bos.workflow.engine.impl.persistence.entity;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.script.annotations.KSMethod;
import kd.bos.workflow.bpmn.converter.field.TransIgnore;
import kd.bos.workflow.engine.WfUtils;

public abstract class AbstractEntity implements Entity, Serializable {

    private static final long serialVersionUID = 703107190907242346L;

    private static Log logger = LogFactory.getLog(AbstractEntity.class);

    /**
     * 标识该实体实例是否已经插入到数据库中。
     * 如果是，那么可以假定实体存在于数据库中，需要发出更新语句。
     * 如果为否，需要执行插入语句。
     */
    @JSONField(serialize = false)
    protected boolean inserted;

    @JSONField(serialize = false)
    protected boolean updated;

    @JSONField(serialize = false)
    protected boolean deleted;

    @JSONField(serialize = false)
    protected DynamicObject dynamicObject;

    /**
     * Wraps the given object as it is without calling init, so a null argument leaves every
     * property accessor with no backing object.
     */
    public AbstractEntity(DynamicObject dynamicObject) {
        this.dynamicObject = dynamicObject;
    }

    public AbstractEntity() {
        this.init();
    }

    /**
     * It is final, so subclasses cannot replace it. Because it runs from the superclass
     * constructor, getDynObjTypeName is dispatched to any subclass override before that subclass's
     * fields are initialized.
     */
    protected final void init() {

        try {
            String et = this.getDynObjTypeName();
            // With an empty type name no object is created, and dynamicObject stays null.
            if (WfUtils.isNotEmpty(et)) {
                DynamicObjectType type = EntityMetadataCache.getDataEntityType(et);
                this.dynamicObject = new DynamicObject(type);
            }
        } catch (Exception e) {

            // Failures in type lookup or construction are only logged at info level, which leaves
            // dynamicObject null for later accessors.
            logger.info(e.getMessage());
        }
    }

    @KSMethod
    @SimplePropertyAttribute(name = "id")
    public Long getId() {
        return this.normalizeId(this.dynamicObject.getLong("id"));
    }

    public void setId(Long id) {
        this.dynamicObject.set("id", id);
    }

    @Override
    @TransIgnore
    public boolean isInserted() {
        return this.inserted;
    }

    @Override
    public void setInserted(boolean isInserted) {
        this.inserted = isInserted;
    }

    @Override
    @TransIgnore
    public boolean isUpdated() {
        return this.updated;
    }

    @Override
    public void setUpdated(boolean isUpdated) {
        this.updated = isUpdated;
    }

    @Override
    @TransIgnore
    public boolean isDeleted() {
        return this.deleted;
    }

    @Override
    public void setDeleted(boolean isDeleted) {
        this.deleted = isDeleted;
    }

    public DynamicObject getDynamicObject() {
        return this.dynamicObject;
    }

    public void setDynamicObject(DynamicObject dynamicObject) {
        this.dynamicObject = dynamicObject;
    }

    @Override
    public Object getPersistentState() {
        // The base implementation has no state map to return.
        return null;
    }

    /**
     * 获取实体表的名字
     */
    @JSONField(serialize = false)
    public String getDynObjTypeName() {
        // The simple class name, without its package, is the only input, so two entity classes
        // with the same simple name map to the same type name.
        String className = this.getClass().getSimpleName();

        return WfUtils.getDynObjectTypeName(className);
    }

    @KSMethod
    @SimplePropertyAttribute(name = "createDate")
    public Date getCreateDate() {
        return this.dynamicObject.getDate("createDate");
    }

    public void setCreateDate(Date createDate) {
        this.dynamicObject.set("createDate", createDate);
    }

    @KSMethod
    @SimplePropertyAttribute(name = "modifyDate")
    public Date getModifyDate() {
        return this.dynamicObject.getDate("modifyDate");
    }

    public void setModifyDate(Date modifyDate) {
        this.dynamicObject.set("modifyDate", modifyDate);
    }


    /**
     * Copies only non-null dates into the given map, so an absent date leaves any existing map
     * entry untouched instead of writing null.
     */
    public void addToCreateAndModifyDate(Map<String, Object> persistentState) {
        Date createDate = this.getCreateDate();
        if (createDate != null) {
            persistentState.put("createDate", createDate);
        }

        Date modifyDate = this.getModifyDate();
        if (modifyDate != null) {
            persistentState.put("modifyDate", modifyDate);
        }
    }


    /**
     * Three overloads accept a String, primitive or boxed id, and each one delegates to the
     * matching WfUtils.normalizeId.
     */
    public Long normalizeId(String id){
        return WfUtils.normalizeId(id);
    }
    public Long normalizeId(long id){
        return WfUtils.normalizeId(id);
    }
    public Long normalizeId(Long id){
        return WfUtils.normalizeId(id);
    }
}
