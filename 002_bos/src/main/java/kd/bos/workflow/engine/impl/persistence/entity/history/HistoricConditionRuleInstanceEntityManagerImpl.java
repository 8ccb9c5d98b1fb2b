/*
 * Deletes and queries historic condition rule instance records, stored under the entity name
 * wf_hiconditioninst. Deleting by process instance issues one filtered delete. The filtered find
 * turns each map entry into an equality-style filter on a query builder and returns the matching
 * entities.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * 历史条件规则管理实体实现类
 *
 */
public class HistoricConditionRuleInstanceEntityManagerImpl
        extends
        AbstractEntityManager<HistoricConditionRuleInstanceEntity>
        implements
        HistoricConditionRuleInstanceEntityManager {

    public HistoricConditionRuleInstanceEntityManagerImpl(
            ProcessEngineConfigurationImpl configuration) {
        super(configuration);
    }

    @Override
    public void deleteHisCondRuleInstByProcInstId(Long procInstId) {
        // A single delete by filter removes every row of the process instance; no entities are
        // loaded and no events are sent.
        deleteByFilters(new QFilter[]{new QFilter("processInstanceId", "=",
                procInstId)});
    }

    @Override
    public List<HistoricConditionRuleInstanceEntity> findHisCondRuleInstsByFilter(
            Map<String, Object> filters) {
        EntityQueryBuilder<HistoricConditionRuleInstanceEntity> eb = createQueryBuilder();
        // Each key is passed as a field name and each value as the value to match. An empty map
        // adds no filter, and a null map throws NullPointerException here.
        for (Map.Entry<String, Object> entry : filters.entrySet()) {
            eb.addFilter(entry.getKey(), entry.getValue());
        }
        return findByQueryBuilder(eb);
    }

    @Override
    public Class<? extends HistoricConditionRuleInstanceEntity> getManagedEntityClass() {
        return HistoricConditionRuleInstanceEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "wf_hiconditioninst";
    }

    @Override
    public String getSelectFields() {
        // Columns read into each loaded instance entity.
        return "id,processDefinitionId,processInstanceId,executionId,activityId,activityInstId,conditionalRuleId,version,endTime,durationInMillis,createDate,modifyDate";
    }
}
