/*
 * Declares a model modification log that exposes the id of its scheme.
 */
package kd.bos.workflow.engine.impl.persistence.entity.operationlog;

public interface IModelModifyLog {

    Long getSchemeId();
}
