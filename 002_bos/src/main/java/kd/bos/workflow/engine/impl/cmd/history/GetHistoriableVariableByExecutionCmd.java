/*
 * Passes an execution id and variable names straight to the historic variable manager and returns
 * its name-to-value map.
 */
package kd.bos.workflow.engine.impl.cmd.history;

import java.io.Serializable;
import java.util.Map;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * The named historic variables of an execution.
 */
public class GetHistoriableVariableByExecutionCmd implements Command<Map<String, Object>>, Serializable {

    private static final long serialVersionUID = 1L;
    private Long executionId;
    private String[] names;

    public GetHistoriableVariableByExecutionCmd(Long executionId, String[] names) {
        this.executionId = executionId;
        this.names = names;
    }

    @Override
    public Map<String, Object> execute(CommandContext commandContext) {
        // The manager, not this command, decides which names are kept and what null or empty names
        // mean.
        return commandContext.getHistoricVariableInstanceEntityManager().findHistoricVariableInstancesByExecutionId(executionId, names);
    }
}
