/*
 * Plain async job backed by a data object. The extra constructor lets it sit on another job
 * entity's metadata.
 */
package kd.bos.workflow.engine.impl.persistence.entity.job;
import kd.bos.entity.EntityMetadataCache;

import kd.bos.dataentity.entity.DynamicObject;

public class JobEntityImpl extends AbstractJobEntityImpl implements JobEntity {

    private static final long serialVersionUID = 1L;

    public JobEntityImpl() {
    }

    /** 按给定的作业实体（如事件作业 evt_job）建数据对象 */
    public JobEntityImpl(String entityNumber) {
        // Builds an empty data object from the cached metadata for entityNumber. getDynObjTypeName
        // still reports "wf_job", whatever type backs it.
        super(new DynamicObject(EntityMetadataCache.getDataEntityType(entityNumber)));
    }

    public JobEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_job";
    }

    @Override
    public boolean isExclusive() {
        return dynamicObject.getBoolean("exclusive");
    }
}
