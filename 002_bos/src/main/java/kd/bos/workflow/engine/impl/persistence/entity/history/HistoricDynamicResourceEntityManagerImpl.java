/*
 * Creates, finds and names historic dynamic resource records stored as wf_hidynamicresource.
 * create only wraps a runtime DynamicResourceEntity in a new HistoricDynamicResourceEntityImpl
 * copy. The process-instance lookup passes its query, a process-instance cache matcher and the id
 * to the inherited getList. The activity-instance lookup queries by process and activity instance
 * ids and returns the first hit, or null.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.List;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.HistoricDynResourceByProcessInstanceIdEntityMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntity;

/**
 * 历史动态资源实体管理类实现
 *
 */
public class HistoricDynamicResourceEntityManagerImpl extends AbstractEntityManager<HistoricDynamicResourceEntity> implements HistoricDynamicResourceEntityManager {

    /**
     * One matcher instance is shared by all calls on this manager. It is used only by
     * findByProcessInstanceId, with the process instance id as its parameter.
     */
    protected CachedEntityMatcher<HistoricDynamicResourceEntity> hisDynResourceByProcessInstanceIdMatcher = new HistoricDynResourceByProcessInstanceIdEntityMatcher();
    /**
     * 历史动态资源实体管理
     * @param processEngineConfiguration 流程引擎配置
     */
    public HistoricDynamicResourceEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends HistoricDynamicResourceEntity> getManagedEntityClass() {
        return HistoricDynamicResourceEntityImpl.class;
    }

    @Override
    public String getSelectFields() {
        // The columns include endTime, durationInMillis and deletereason, which the copy
        // constructor does not set.
        return "id,name,content,processInstanceId,processDefinitionId,activityId,activityInstanceId,endTime,durationInMillis,deletereason,createDate,modifyDate,type";
    }

    @Override
    public HistoricDynamicResourceEntity create(DynamicResourceEntity dynamicResource) {
        // The object is only built here; nothing in this method stores it.
        return new HistoricDynamicResourceEntityImpl(dynamicResource);
    }

    @Override
    public List<HistoricDynamicResourceEntity> findByProcessInstanceId(Long processInstanceId) {
    	EntityQueryBuilder eb = createQueryBuilder()
                .addFilter("processInstanceId", processInstanceId)
                .orderBy("createDate asc");
		// The matcher and the id are passed alongside the query so that getList can also match
		// entities by process instance; the final true is passed through unchanged.
		return getList(eb, hisDynResourceByProcessInstanceIdMatcher, processInstanceId, true);
    }

    @Override
    public HistoricDynamicResourceEntity findByActivityInstId(Long processInstanceId, Long activityInstId) {
        EntityQueryBuilder<HistoricDynamicResourceEntity> eb = createQueryBuilder()
                .addFilter("processInstanceId", processInstanceId)
                .addFilter("activityInstanceId", activityInstId);
        List<HistoricDynamicResourceEntity> entities = findByQueryBuilder(eb);
        // The query has no order, so if several rows match, which one comes first is not fixed
        // here. A null or empty result gives null.
        return (entities != null && !entities.isEmpty()) ? entities.get(0) : null;
    }


    @Override
    public String getEntityName() {
        return "wf_hidynamicresource";
    }

}
