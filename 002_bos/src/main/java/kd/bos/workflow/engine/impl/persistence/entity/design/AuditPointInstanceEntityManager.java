/*
 * Declares how audit point instances are loaded and saved: one call loads every row as raw
 * DynamicObjects, one call updates a row, one call finds a row by id, and the rest find lists of
 * typed entities by task, process instance, execution, activity instance or entity id.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface AuditPointInstanceEntityManager extends EntityManager<AuditPointInstanceEntity> {

    /**
     * Returns untyped DynamicObject rows, not AuditPointInstanceEntity objects, unlike the finders
     * below.
     */
    DynamicObject[] getAllAuditPointInstances();

    void updateAuditPointInstance(AuditPointInstanceEntity auditPointInstanceEntity);

    AuditPointInstanceEntity findAuditPointInstanceById(Long auditPointInstanceId);

    List<AuditPointInstanceEntity> findAuditPointInstancesByTaskId(Long taskId);

    /**
     * Like the task lookup, but it returns only the points whose display flag is true.
     */
    List<AuditPointInstanceEntity> getDisplayAuditPointInstsByTaskId(Long taskId);

    List<AuditPointInstanceEntity> findAuditPointInstancesByProcessInstanceId(Long processInstanceId);

    List<AuditPointInstanceEntity> findAuditPointInstancesByExecutionId(Long executionId);

    List<AuditPointInstanceEntity> findAuditPointInstancesByActivityInstanceId(Long activityInstanceId);

    List<AuditPointInstanceEntity> findAuditPointInstancesByEntityId(Long entityId);
}
