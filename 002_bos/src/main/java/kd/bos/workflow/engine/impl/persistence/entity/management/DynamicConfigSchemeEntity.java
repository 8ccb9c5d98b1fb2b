/*
 * Read-only contract for a process scheme: its name, number, state, default flag and modify date,
 * plus the ids of its process definition, parent scheme, condition and JSON resources.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.Date;
import kd.bos.dataentity.entity.ILocaleString;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

public interface DynamicConfigSchemeEntity extends Entity {

    Long getConditionId();

    Long getJsonPatchId();

    Long getJsonResourceId();

    Date getModifyDate();

    ILocaleString getName();

    String getNumber();

    Long getParentSchemeId();

    Long getProcDefId();

    String getState();

    boolean isAcquiescence();
}
