/*
 * Declares persistence for conditional rule history. It stamps an invalid time on the record
 * chosen by rule id and version, and it lists or deletes every history record of a rule id. The
 * remaining operations come from EntityManager.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;
import java.util.Date;
import java.util.List;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public interface HistoricConditionalRuleEntityManager extends EntityManager<HistoricConditionalRuleEntity> {
    void setInvalidTime(Long condRuleId, String version, Date invalidTime);
    List<HistoricConditionalRuleEntity> getHistoricCondRulesByCondRuleId(Long condRuleId);
    void deleteHistoricCondRulesByCondRuleId(Long condRuleId);
}
