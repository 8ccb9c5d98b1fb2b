/*
 * Manages the stored versions of conditional rules in wf_hiconditionalrulemodel, where a row is
 * identified by conditionalruleid together with version. setInvalidTime loads the single row for a
 * rule id and version, sets its invalid time and writes the whole entity back. The list query
 * returns every version of a rule, with the latest validtime first. The delete logs the rule id
 * and then removes all versions of that rule in one filtered delete.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.Date;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * 条件规则历史entitymanager 实现类
 *
 */
public class HistoricConditionalRuleEntityManagerImpl
        extends AbstractEntityManager<HistoricConditionalRuleEntity>
        implements HistoricConditionalRuleEntityManager {

    public HistoricConditionalRuleEntityManagerImpl(ProcessEngineConfigurationImpl configuration) {
        super(configuration);
    }

    @Override
    public String getEntityName() {
        return "wf_hiconditionalrulemodel";
    }

    @Override
    public String getSelectFields() {
        return "id,procdefid,conditionalruleid,showtext,description,validtime,"
                + "invalidtime,expression,plugin,version,modifierid,modifydate";
    }

    @Override
    public void setInvalidTime(Long condRuleId, String version, Date invalidTime) {
    	QFilter[] filters = new QFilter[]{
        		new QFilter("conditionalruleid", "=", condRuleId),
        		new QFilter("version", "=", version)
        };
        // The row for this rule id and version is expected to exist, because the result is used on
        // the next line without a null check. The cast to the Impl class gives access to
        // setInvalidTime.
        HistoricConditionalRuleEntityImpl hisCondRule = (HistoricConditionalRuleEntityImpl) findOneByCondition(filters, getSelectFields(), null);
        hisCondRule.setInvalidTime(invalidTime);
        // Writes the loaded entity back, including the fields that were read with getSelectFields.
        update(hisCondRule);
    }

    @Override
    public List<HistoricConditionalRuleEntity> getHistoricCondRulesByCondRuleId(Long condRuleId) {
        EntityQueryBuilder<HistoricConditionalRuleEntity> queryBuilder = createQueryBuilder()
                .addFilter("conditionalruleid", condRuleId)
                .orderBy(String.format("%s %s", "validtime", "desc"));
        return findByQueryBuilder(queryBuilder);
    }

    @Override
    public void deleteHistoricCondRulesByCondRuleId(Long condRuleId) {
        // Logged before the delete, so the rule id is recorded even if the delete then fails.
        this.logger.info("begin delete historic conditionalrule by id: " + condRuleId);
        deleteByFilters(new QFilter[]{new QFilter("conditionalruleid", "=", condRuleId)});
    }

    @Override
    public Class<? extends HistoricConditionalRuleEntity> getManagedEntityClass() {
        return HistoricConditionalRuleEntityImpl.class;
    }
}
