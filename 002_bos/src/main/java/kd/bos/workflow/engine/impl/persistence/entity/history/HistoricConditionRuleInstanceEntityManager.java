package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * 历史条件规则管理实体接口
 *
 */
public interface HistoricConditionRuleInstanceEntityManager extends
        EntityManager<HistoricConditionRuleInstanceEntity> {
    /**
     * 根据流程实例id删除条件规则实例
     * @param processInstanceId 流程实例id
     */
    void deleteHisCondRuleInstByProcInstId(Long processInstanceId);

    /**
     * 条件规则执行情况过滤查询
     * @param filters 过滤条件
     * @return List<HistoricConditionRuleInstanceEntity> 条件规则执行列表
     */
    List<HistoricConditionRuleInstanceEntity> findHisCondRuleInstsByFilter(Map<String, Object> filters);
}
