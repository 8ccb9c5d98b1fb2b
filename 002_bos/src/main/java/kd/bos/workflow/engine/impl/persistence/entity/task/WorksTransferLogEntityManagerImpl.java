/*
 * Stores batch work transfer log records. getEntityName and getManagedEntityClass tie the base
 * manager to the wf_workstransferlog entity and its Impl class. insertWorksTransferLog builds a
 * record with create(), fills every field and inserts it in one call.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.Date;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class WorksTransferLogEntityManagerImpl extends AbstractEntityManager<WorksTransferLogEntity> implements WorksTransferLogEntityManager {

    public WorksTransferLogEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public String getEntityName() {
        return "wf_workstransferlog";
    }

    @Override
    public Class<? extends WorksTransferLogEntity> getManagedEntityClass() {
        return WorksTransferLogEntityImpl.class;
    }

    @Override
    public void insertWorksTransferLog(Long originUserId, String transferUserIds, Long taskId, long processDefinitionId,
            long processInstanceId, String opinion, String type) {
        WorksTransferLogEntity log = create();
        log.setOriginUserId(originUserId);
        log.setTransferUserIds(transferUserIds);
        log.setTaskId(taskId);
        // The definition and instance ids arrive as primitive longs and are boxed here, so these
        // two fields are never null, unlike taskId and originUserId.
        log.setProcessDefinitionId(processDefinitionId);
        log.setProcessInstanceId(processInstanceId);
        log.setOpinion(opinion);
        log.setType(type);
        // The creation date is the current time at the moment of the call, not a value supplied by
        // the caller.
        log.setCreateDate(new Date());
        insert(log);
    }
}
