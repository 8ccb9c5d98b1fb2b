/*
 * Adds nothing to the generic entity manager contract for delegation settings.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface DelegateSettingEntityManager extends EntityManager<DelegateSettingEntity> {
}
