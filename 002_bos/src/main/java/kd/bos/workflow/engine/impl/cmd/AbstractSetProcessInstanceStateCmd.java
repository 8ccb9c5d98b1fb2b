/*
 * execute checks the id and loads the instance, then writes the subclass's state code onto each
 * execution that has the instance's processInstanceId. The root row is also written when that
 * query did not return it. Finally every task the task manager finds for the instance is written.
 * Executions already in the target state are skipped, but tasks are updated every time. A null id
 * or an unknown instance throws before any write is made.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.SuspensionState;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.exception.WFIllegalArgumentException;

/**
 * Puts a process instance, all its executions and open tasks into a new suspension state.
 */
public abstract class AbstractSetProcessInstanceStateCmd implements Command<Void>, Serializable {

    private static final long serialVersionUID = 1L;
    protected Long processInstanceId;

    public AbstractSetProcessInstanceStateCmd(Long processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        if (processInstanceId == null) {
            throw new WFIllegalArgumentException("processInstanceId is null");
        }
        ExecutionEntity processInstance = commandContext.getExecutionEntityManager().findById(processInstanceId);
        if (processInstance == null) {
            throw new WFIllegalArgumentException("process instance " + processInstanceId + " not found");
        }
        // Computed once, so that executions, the root row and tasks all receive the same code.
        String state = getNewState().getStateCode();
        List<ExecutionEntity> executions = commandContext.getExecutionEntityManager()
                .findByQueryFilters(new QFilter[] { new QFilter("processInstanceId", "=", processInstanceId) });
        for (ExecutionEntity execution : executions) {
            // Skipping executions that already hold the state avoids needless updates.
            if (!state.equals(execution.getSuspensionState())) {
                execution.setSuspensionState(state);
                commandContext.getExecutionEntityManager().update(execution);
            }
        }
        // The root row is written here only when the execution query did not return it, according
        // to ExecutionEntity equality, and it does not already hold the state.
        if (!executions.contains(processInstance) && !state.equals(processInstance.getSuspensionState())) {
            processInstance.setSuspensionState(state);
            commandContext.getExecutionEntityManager().update(processInstance);
        }
        List<TaskEntity> tasks = commandContext.getTaskEntityManager().findTasksByProcessInstanceId(processInstanceId);
        for (TaskEntity task : tasks) {
            // Tasks get no equality check, so each one is updated even when its state is
            // unchanged.
            task.setSuspensionState(state);
            commandContext.getTaskEntityManager().update(task);
        }
        return null;
    }

    protected abstract SuspensionState getNewState();
}
