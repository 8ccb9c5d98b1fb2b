/*
 * Backs process info with a DynamicObject of type wf_processinfo and exposes its details entry
 * collection as ProcessInfoDetailEntityImpl wrappers. The wrapper list is built on the first call
 * and cached in a transient field. It is therefore not serialized and is rebuilt on first use
 * after deserialization. Rows added to the collection after the first call are not in the cached
 * list.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import java.util.ArrayList;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class ProcessInfoEntityImpl extends AbstractEntity implements ProcessInfoEntity {

    private static final long serialVersionUID = 1L;
    /**
     * Cached wrappers; null means the list is not yet built.
     */
    private transient List<ProcessInfoDetailEntity> activities;

    public ProcessInfoEntityImpl() {
    }

    public ProcessInfoEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_processinfo";
    }

    /** 节点分录，首次访问时由分录行生成 */
    @Override
    public List<ProcessInfoDetailEntity> getActivities() {
        if (activities == null) {
            activities = new ArrayList<>();
            // A null collection still leaves an empty cached list, so later calls do not read the
            // rows again.
            DynamicObjectCollection rows = dynamicObject.getDynamicObjectCollection("details");
            if (rows != null) {
                for (DynamicObject row : rows) {
                    // Each wrapper works on its row directly, so a setter on a wrapper changes
                    // that details row.
                    activities.add(new ProcessInfoDetailEntityImpl(row));
                }
            }
        }
        return this.activities;
    }

    @Override
    public String getFilteredActivityIds() {
        return dynamicObject.getString("filteredActivityIds");
    }

    @Override
    public Long getProcdefId() {
        return normalizeId(dynamicObject.getLong("procdefId"));
    }

    @Override
    public Long getResourceId() {
        return normalizeId(dynamicObject.getLong("resourceId"));
    }

    @Override
    public Long getSchemeId() {
        return normalizeId(dynamicObject.getLong("schemeId"));
    }

    @Override
    public String getSchemeType() {
        return dynamicObject.getString("schemeType");
    }

    @Override
    public void setIsDefaultScheme(boolean isDefaultScheme) {
        dynamicObject.set("isDefaultScheme", isDefaultScheme);
    }

    @Override
    public void setProcdefId(Long procdefId) {
        dynamicObject.set("procdefId", procdefId);
    }

    @Override
    public void setSchemeId(Long schemeId) {
        dynamicObject.set("schemeId", schemeId);
    }

    @Override
    public void setResourceId(Long resourceId) {
        dynamicObject.set("resourceId", resourceId);
    }

    @Override
    public boolean isIsDefaultScheme() {
        // Returns a primitive read with getBoolean, matching the primitive the setter stores.
        return dynamicObject.getBoolean("isDefaultScheme");
    }
}
