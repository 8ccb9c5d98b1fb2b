/*
 * Binds the generic manager to wf_suspendedjob, with one query by business key and handler types.
 */
package kd.bos.workflow.engine.impl.persistence.entity.job;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class SuspendedJobEntityManagerImpl extends AbstractEntityManager<SuspendedJobEntity> implements SuspendedJobEntityManager {

    public SuspendedJobEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public String getEntityName() {
        return "wf_suspendedjob";
    }

    @Override
    public Class<? extends SuspendedJobEntity> getManagedEntityClass() {
        return SuspendedJobEntityImpl.class;
    }

    /**
     * Business key must match and handler type must be in the array. Unlike the
     * JobEntityManagerImpl version, there is no state filter, so rows in any state are returned.
     */
    @Override
    public List<SuspendedJobEntity> findJobByMsgTypeAndBusKey(String[] handlerTypes, String businessKey) {
        return findByQueryFilters(new QFilter[] { new QFilter("businessKey", "=", businessKey),
                new QFilter("jobHandlerType", "in", handlerTypes) }, getSelectFields(), "createDate");
    }
}
