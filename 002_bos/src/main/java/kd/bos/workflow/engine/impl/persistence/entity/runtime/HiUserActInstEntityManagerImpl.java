/*
 * Implements the path-record manager over the wf_hiuseractinst entity. Each operation is a single
 * ORM filter query, or a filtered delete, on the proinstId, currentActinstId, currentActId or
 * currentExecutionId properties.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class HiUserActInstEntityManagerImpl extends AbstractEntityManager<HiUserActInstEntity> implements HiUserActInstEntityManager {

    public HiUserActInstEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public String getEntityName() {
        return "wf_hiuseractinst";
    }

    @Override
    public Class<? extends HiUserActInstEntity> getManagedEntityClass() {
        return HiUserActInstEntityImpl.class;
    }

    /**
     * Property name shared by the delete and both node lookups.
     */
    private static final String PROINST_ID = "proinstId";

    @Override
    public void deleteByProinstId(Long proinstId) {
        // Removes all matching rows in one filtered delete without loading them first.
        deleteByFilters(new QFilter[] { new QFilter(PROINST_ID, "=", proinstId) });
    }

    @Override
    public List<HiUserActInstEntity> findByActivityAndProinstId(Long currentActinstId, Long proinstId) {
        // Both conditions must hold, so records of the same node instance under another process
        // instance are excluded.
        return findByQueryFilters(new QFilter[] { new QFilter("currentActinstId", "=", currentActinstId),
                new QFilter(PROINST_ID, "=", proinstId) });
    }

    @Override
    public List<HiUserActInstEntity> findByActivityIdAndProinstId(String activityId, Long proinstId) {
        // This is the only sorted lookup: it orders on createDate, so records come back in
        // creation order.
        return findByQueryFilters(new QFilter[] { new QFilter("currentActId", "=", activityId),
                new QFilter(PROINST_ID, "=", proinstId) }, getSelectFields(), "createDate");
    }

    @Override
    public List<HiUserActInstEntity> findByCurrentExecutionId(Long executionId) {
        // Filters on currentExecutionId, which is the same property setCurrentExecutionId writes.
        return findByQueryFilters(new QFilter[] { new QFilter("currentExecutionId", "=", executionId) });
    }
}
