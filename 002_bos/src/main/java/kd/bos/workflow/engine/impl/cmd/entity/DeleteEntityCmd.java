/*
 * Deletes one record through the entity manager that the engine configuration maps to the entity
 * number.
 */
package kd.bos.workflow.engine.impl.cmd.entity;

import java.io.Serializable;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * Deletes a workflow entity of the given entity number by id.
 */
public class DeleteEntityCmd implements Command<Void>, Serializable {

    private static final long serialVersionUID = 1L;
    private Long id;
    private String entityNumber;

    public DeleteEntityCmd(Long id, String entityNumber) {
        this.id = id;
        this.entityNumber = entityNumber;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // No existence check happens here; the manager lookup and its delete decide what a missing
        // id or an unknown number does.
        commandContext.getProcessEngineConfiguration().getEntityManagerByEntityNumber(entityNumber).delete(id);
        return null;
    }
}
