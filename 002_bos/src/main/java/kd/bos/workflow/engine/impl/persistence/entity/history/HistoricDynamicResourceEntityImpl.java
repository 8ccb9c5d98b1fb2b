/*
 * A historic copy of a dynamic resource whose values all live in the inherited dynamicObject,
 * under the type name wf_hidynamicresource. The constructor that takes a DynamicResourceEntity
 * copies id, name, content, process instance and definition ids, activity id, activity instance id
 * and type from the runtime entity. The getters and setters read and write those same
 * dynamicObject keys. getPersistentState reports only name, content and the two process ids, and
 * calRealDuration does nothing for this type.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntity;

public class HistoricDynamicResourceEntityImpl extends HistoricScopeInstanceEntityImpl
        implements HistoricDynamicResourceEntity {

    private static final long serialVersionUID = 1L;

    /**
     * The parent's no-arg constructor must already provide this.dynamicObject, because the copy
     * constructor below also relies on it and writes into it without calling super with an object.
     */
    public HistoricDynamicResourceEntityImpl() {
    }

    public HistoricDynamicResourceEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    public HistoricDynamicResourceEntityImpl(DynamicResourceEntity dynamicResource) {
        this.dynamicObject.set("id", dynamicResource.getId());
        this.dynamicObject.set("name", dynamicResource.getName());
        this.dynamicObject.set("content", dynamicResource.getContent());
        this.dynamicObject.set("processInstanceId", dynamicResource.getProcessInstanceId());
        // The runtime getter is named getProcessDefineId, but the value is stored under the key
        // processDefinitionId, which getPersistentState and the select fields use.
        this.dynamicObject.set("processDefinitionId", dynamicResource.getProcessDefineId());
        this.dynamicObject.set("activityId", dynamicResource.getActivityId());
        this.dynamicObject.set("activityInstanceId", dynamicResource.getActivityInstanceId());
        this.dynamicObject.set("type", dynamicResource.getType());
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_hidynamicresource";
    }

    /**
     * No duration is computed here, so endTime and durationInMillis are not filled in by this
     * method.
     */
    @Override
    public void calRealDuration() {
        // do nothing
    }

    @Override
    public Object getPersistentState() {
        // A fresh map is built on each call. activityId, activityInstanceId and type are left out,
        // so a change to only those fields does not show in this snapshot.
        Map<String, Object> persistentState = new HashMap<String, Object>();
        persistentState.put("name", getName());
        persistentState.put("content", getContent());
        persistentState.put("processInstanceId", getProcessInstanceId());
        persistentState.put("processDefinitionId", getProcessDefinitionId());

        return persistentState;
    }

    @Override
    @SimplePropertyAttribute(name = "name")
    public String getName() {
        return this.dynamicObject.getString("name");
    }

    public void setName(String name) {
        this.dynamicObject.set("name", name);
    }

    @Override
    @SimplePropertyAttribute(name = "content")
    public ILocaleString getContent() {
        // Read as a locale string, so the content can carry text in more than one language.
        return this.dynamicObject.getLocaleString("content");
    }

    @Override
    public void setContent(ILocaleString content) {
        this.dynamicObject.set("content", content);
    }

    @Override
    @SimplePropertyAttribute(name = "activityId")
    public String getActivityId() {
        return this.dynamicObject.getString("activityId");
    }

    @Override
    public void setActivityId(String activityId) {
        this.dynamicObject.set("activityId", activityId);
    }

    @Override
    @SimplePropertyAttribute(name = "activityInstanceId")
    public Long getActivityInstanceId() {
        // The raw long from the dynamic object is passed through the parent's normalizeId before
        // it is returned.
        return normalizeId(this.dynamicObject.getLong("activityInstanceId"));
    }

    @Override
    public void setActivityInstanceId(Long id) {
        this.dynamicObject.set("activityInstanceId", id);
    }

    @Override
    @SimplePropertyAttribute(name = "type")
    public String getType() {
        return this.dynamicObject.getString("type");
    }

    @Override
    public void setType(String type) {
        this.dynamicObject.set("type", type);
    }

}
