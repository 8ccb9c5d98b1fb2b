/*
 * Asks the entity manager mapped to an entity number for a fresh entity and returns it, cast to
 * the caller's type.
 */
package kd.bos.workflow.engine.impl.cmd.entity;

import java.io.Serializable;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Creates a new, not yet saved, workflow entity of the given entity number.
 */
public class NewEntityCmd<T> implements Command<T>, Serializable {

    private static final long serialVersionUID = 1L;
    private String entityNumber;

    public NewEntityCmd(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T execute(CommandContext commandContext) {
        EntityManager<?> manager = commandContext.getProcessEngineConfiguration().getEntityManagerByEntityNumber(entityNumber);
        // Nothing is saved here; the caller must persist the entity. The cast is unchecked, as in
        // GetSingleEntityCmd.
        return (T) manager.create();
    }
}
