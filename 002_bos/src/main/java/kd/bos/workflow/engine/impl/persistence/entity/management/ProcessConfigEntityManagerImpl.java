/*
 * Stores process configurations in the wf_processconfig entity and builds each row as a
 * ProcessConfigEntityImpl, using the inherited filter-based find, delete and insert helpers. The
 * event lookup runs two queries. The first collects the definition ids configured for the bill,
 * and the second keeps the configurations for that event among those ids. getOrCreateProcessConfig
 * reads before it writes, so it inserts a default configuration only when the query finds none for
 * the definition.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class ProcessConfigEntityManagerImpl extends AbstractEntityManager<ProcessConfigEntity> implements ProcessConfigEntityManager {

    public ProcessConfigEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public String getEntityName() {
        return "wf_processconfig";
    }

    @Override
    public Class<? extends ProcessConfigEntity> getManagedEntityClass() {
        return ProcessConfigEntityImpl.class;
    }

    @Override
    public void deleteProcessConfigByCondRuleId(Long condRuleId) {
        // A single equality filter, so one call removes every configuration tied to that rule.
        deleteByFilters(new QFilter[] { new QFilter("condRuleId", "=", condRuleId) });
    }

    /**
     * The event start configs of the definitions that start the entity's bills (a start item of
     * the entity), the latest definition first.
     */
    @Override
    public List<ProcessConfigEntity> findProcessConfigByEventAndTargetEntity(String eventNumber, String entityNumber) {
        // Collects the definition id of every configuration for the bill; repeated ids are kept as
        // they come.
        List<Long> procDefIds = new ArrayList<>();
        for (ProcessConfigEntity config : findByQueryFilters(new QFilter[] { new QFilter("entityNumber", "=", entityNumber) })) {
            procDefIds.add(config.getProcDefId());
        }
        // Sorted by procDefId descending: configurations of definitions 102 and 101 come back as
        // 102 first, then 101.
        return findByQueryFilters(new QFilter[] { new QFilter("eventNumber", "=", eventNumber),
                new QFilter("procDefId", "in", procDefIds) }, getSelectFields(), "procDefId desc");
    }

    @Override
    public ProcessConfigEntity getOrCreateProcessConfig(Long procDefId) {
        List<ProcessConfigEntity> list = findByQueryFilters(new QFilter[] { new QFilter("procDefId", "=", procDefId) });
        // When several rows match, the first returned row is used; no order is requested.
        if (!list.isEmpty()) {
            return list.get(0);
        }
        // A new configuration starts enabled and allowing start, and only the definition id is set
        // on it here.
        ProcessConfigEntity cfg = create();
        cfg.setProcDefId(procDefId);
        cfg.setEnable(true);
        cfg.setAllowStart(true);
        // Inserted before it is returned, so a later call for the same id finds this row instead
        // of creating another.
        insert(cfg);
        return cfg;
    }
}
