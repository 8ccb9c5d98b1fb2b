package kd.bos.workflow.engine.impl.agenda;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;

/**
 * Leaves a scope (a sub-process, an activity with boundary events): every other execution of the
 * scope and its data are removed, and the execution moves up to the scope's parent, which takes
 * over the current element.
 */
public class DestroyScopeOperation extends AbstractOperation {

    public DestroyScopeOperation(CommandContext commandContext, ExecutionEntity execution) {
        super(commandContext, execution);
    }

    @Override
    public void run() {
        // The scope is this execution or its nearest scope ancestor; with none there is nothing to
        // destroy.
        ExecutionEntity scopeExecution = execution.isScope() ? execution : findFirstParentScopeExecution(execution);
        if (scopeExecution == null) {
            return;
        }
        ExecutionEntityManager executionEntityManager = commandContext.getExecutionEntityManager();
        // Copied into a new list, so the deletions below do not change the list being iterated.
        List<ExecutionEntity> children =
            new ArrayList<>(executionEntityManager.findChildExecutionsByParentExecutionId(scopeExecution.getId()));
        for (ExecutionEntity child : children) {
            // The execution leaving the scope is kept; it is compared by id, not by reference.
            if (child.getId().equals(execution.getId())) {
                continue;
            }
            executionEntityManager.deleteExecutionAndRelatedData(child, "scope destroyed", false);
        }
        scopeExecution.setScope(false);
        // The former scope execution takes over the element this execution stands on.
        scopeExecution.setCurrentFlowElement(execution.getCurrentFlowElement());
        executionEntityManager.update(scopeExecution);
    }

    protected ExecutionEntity findFirstParentScopeExecution(ExecutionEntity executionEntity) {
        // The search starts at the parent and gives null when no ancestor is a scope.
        ExecutionEntity parent = executionEntity.getParent();
        while (parent != null && !parent.isScope()) {
            parent = parent.getParent();
        }
        return parent;
    }
}
