/*
 * Marker entity type for wf_modelmodifylog records, adding no accessors.
 */
package kd.bos.workflow.engine.impl.persistence.entity.operationlog;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

public interface ModelModifyLogEntity extends Entity {
}
