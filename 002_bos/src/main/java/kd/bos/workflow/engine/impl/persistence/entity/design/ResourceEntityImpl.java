/*
 * Presents a workflow resource record as a typed view over a DynamicObject, with each accessor
 * bound to one named property. The exception is modelId, which lives in a plain field on this
 * object. getData prefers the stored data text and otherwise falls back to the localized content.
 * getPersistentState collects the non-null values into a map under the same property names.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class ResourceEntityImpl extends AbstractEntity implements ResourceEntity, Serializable {

    private static final long serialVersionUID = 1504624928780466244L;

    /**
     * Not backed by the DynamicObject, so it never appears in getPersistentState, and the
     * DynamicObject constructor leaves it null.
     */
    protected Long modelId;

    public ResourceEntityImpl() {

    }

    public ResourceEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }


    @Override
    public Object getPersistentState() {
        Map<String, Object> persistentState = new HashMap<>();
        Long id = getId();
        // The id is put even when it is null, while the other keys appear only for non-null
        // values.
        persistentState.put("id", id);

        String name = this.getName();
        if (name != null) {
            persistentState.put("name", name);
        }
        Long deploymentId = this.getDeploymentId();
        if (deploymentId != null) {
            persistentState.put("deploymentid", deploymentId);
        }
        ILocaleString content = this.getContent();
        if (content != null) {
            persistentState.put("content", content);
        }
        String currentLanguage = this.getCurrentLanguage();
        if (currentLanguage != null) {
            persistentState.put("currentlanguage", currentLanguage);
        }
        String data = this.getData();
        // Because getData falls back to content, the data key can be filled with content's
        // localized value even when the stored data property is empty.
        if (data != null) {
            persistentState.put("data", data);
        }
        return persistentState;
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
    @SimplePropertyAttribute(name = "content")
    public ILocaleString getContent() {
        return dynamicObject.getLocaleString("content");
    }


    @Override
    @SimplePropertyAttribute(name = "deploymentid")
    public Long getDeploymentId() {
        return normalizeId(dynamicObject.getLong("deploymentid"));
    }

    @Override
    public void setDeploymentId(Long deploymentId) {
        dynamicObject.set("deploymentid", deploymentId);
    }

    @Override
    public void setGenerated(boolean generated) {
        dynamicObject.set("generated", generated);
    }

    @Override
    @SimplePropertyAttribute(name = "generated")
    public boolean isGenerated() {
        return dynamicObject.getBoolean("generated");
    }

    @Override
    public String toString() {
        return "ResourceEntity[id=" + getId() + ", name=" + getName() + ", currentLanguage=" + getCurrentLanguage() + "]";
    }

    @Override
    public Long getModelId() {
        return modelId;
    }

    @Override
    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    @Override
    public void setContent(ILocaleString content) {
        dynamicObject.set("content", content);
    }

    @Override
    @SimplePropertyAttribute(name = "currentlanguage")
    public String getCurrentLanguage() {
        return dynamicObject.getString("currentlanguage");
    }

    @Override
    public void setCurrentLanguage(String currentLanguage) {
        dynamicObject.set("currentlanguage", currentLanguage);
    }

    @Override
    @SimplePropertyAttribute(name = "data")
    public String getData() {
        // Example: if data is "x", content is never read. If data is empty and content is present,
        // content's locale value is returned. If both are absent, the result is null.
        String data = dynamicObject.getString("data");
        // 优先取 data 字段
        if (WfUtils.isNotEmpty(data)) {
            return data;
        }
        // data 为空时取 content 的本地化值
        ILocaleString content = getContent();
        return content != null ? content.getLocaleValue() : null;
    }

    @Override
    public void setData(String data) {
        dynamicObject.set("data", data);
    }
}
