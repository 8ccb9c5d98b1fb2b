/*
 * Declares a read-only view of a delegation setting: assignor, trustee, status and a
 * receive-to-do-task flag.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

public interface DelegateSettingEntity extends Entity {

    Long getAssignorId();

    String getStatus();

    Long getTrusteeId();

    Boolean isReceiveTodoTask();
}
