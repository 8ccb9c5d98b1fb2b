/*
 * Loads historic process instances from wf_hiprocinst and maps rows to
 * HistoricProcessInstanceEntityImpl. It adds a lookup for the most recent instance started for a
 * business key.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class HistoricProcessInstanceEntityManagerImpl extends AbstractEntityManager<HistoricProcessInstanceEntity>
        implements HistoricProcessInstanceEntityManager {

    public HistoricProcessInstanceEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public String getEntityName() {
        return "wf_hiprocinst";
    }

    @Override
    public Class<? extends HistoricProcessInstanceEntity> getManagedEntityClass() {
        return HistoricProcessInstanceEntityImpl.class;
    }

    @Override
    public HistoricProcessInstanceEntity findLatestHistoricProcessInstanceByBusinessKey(String businessKey) {
        // Skips the query and returns null when WfUtils.isEmpty reports the key as empty. An empty
        // key therefore never matches a stored instance.
        if (WfUtils.isEmpty(businessKey)) {
            return null;
        }
        // Sorting by createDate descending puts the newest instance first, so list.get(0) is the
        // latest one when several instances share the business key.
        List<HistoricProcessInstanceEntity> list = findByQueryFilters(
                new QFilter[] { new QFilter("businessKey", "=", businessKey) }, getSelectFields(), "createDate desc");
        return list.isEmpty() ? null : list.get(0);
    }
}
