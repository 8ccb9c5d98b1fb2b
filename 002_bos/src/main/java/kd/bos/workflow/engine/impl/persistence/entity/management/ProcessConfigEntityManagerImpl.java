package kd.bos.workflow.engine.impl.persistence.entity.management;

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
        deleteByFilters(new QFilter[] { new QFilter("condRuleId", "=", condRuleId) });
    }

    @Override
    public List<ProcessConfigEntity> findProcessConfigByEventAndTargetEntity(String eventNumber, String entityNumber) {
        return findByQueryFilters(new QFilter[] { new QFilter("eventNumber", "=", eventNumber),
                new QFilter("entityNumber", "=", entityNumber) });
    }

    @Override
    public ProcessConfigEntity getOrCreateProcessConfig(Long procDefId) {
        List<ProcessConfigEntity> list = findByQueryFilters(new QFilter[] { new QFilter("procDefId", "=", procDefId) });
        if (!list.isEmpty()) {
            return list.get(0);
        }
        ProcessConfigEntity cfg = create();
        cfg.setProcDefId(procDefId);
        cfg.setEnable(true);
        cfg.setAllowStart(true);
        insert(cfg);
        return cfg;
    }
}
