/*
 * Looks up the entity manager by entity number and returns its findById result, cast to the
 * caller's type.
 */
package kd.bos.workflow.engine.impl.cmd.entity;

import java.io.Serializable;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Loads one workflow entity of the given entity number (e.g. "wf_job") by id; null when absent.
 */
public class GetSingleEntityCmd<T> implements Command<T>, Serializable {

    private static final long serialVersionUID = 1L;
    private Long id;
    private String entityNumber;

    public GetSingleEntityCmd(Long id, String entityNumber) {
        this.id = id;
        this.entityNumber = entityNumber;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T execute(CommandContext commandContext) {
        EntityManager<?> manager = commandContext.getProcessEngineConfiguration().getEntityManagerByEntityNumber(entityNumber);
        // The cast is unchecked, so a T that does not match the stored entity class fails only
        // where the caller uses the result.
        return (T) manager.findById(id);
    }
}
