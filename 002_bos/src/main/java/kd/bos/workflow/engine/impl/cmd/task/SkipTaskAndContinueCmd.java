package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.engine.impl.cmd.ActivateProcessInstanceCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.DynamicFlowUtil;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.exception.WFIllegalArgumentException;

/**
 * Leaves the node an execution waits in without anyone approving it: used by jump, expire skip
 * and add-sign-before.
 * <p>
 * The variables name the kind of move under "dynType" (for example "dynJump" with "nextNodeId");
 * the defaults DynamicFlowUtil keeps for that kind ("executionType", "skipReason", "dynName") are
 * added where the caller gave none. They are set locally on the execution and on its tasks, where
 * the behaviours and TakeOutgoingSequenceFlowsOperation look for them.
 * <p>
 * The waiting tasks are completed for userId; a plain node then goes on through its trigger, a
 * multi-instance node drops its instances and its root and the node execution leaves. A node without task
 * (an event or gateway waiting) simply leaves. When activateSuspended is set, a suspended process
 * is activated first; otherwise a suspended process is refused.
 */
public class SkipTaskAndContinueCmd implements Command<Void>, Serializable {

    private static final long serialVersionUID = 1L;

    private static final String SKIP_REASON = "skip";

    private final transient ExecutionEntity execution;
    private final Long userId;
    private final Map<String, Object> variables;
    private final boolean activateSuspended;

    public SkipTaskAndContinueCmd(ExecutionEntity execution, Long userId, Map<String, Object> variables, boolean activateSuspended) {
        this.execution = execution;
        this.userId = userId;
        this.variables = variables;
        this.activateSuspended = activateSuspended;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        if (execution == null) {
            throw new WFIllegalArgumentException(ResManager.loadKDString("跳过的执行实例为空。", "SkipTaskAndContinueCmd_0", "bos-wf-engine"));
        }
        ExecutionEntity processInstance = execution.getProcessInstance();
        if (processInstance != null
                && !ManagementConstants.ACTIVE.getStateCode().equals(processInstance.getSuspensionState())) {
            if (!activateSuspended) {
                throw new WFIllegalArgumentException(ResManager.loadKDString("流程已挂起，不能跳过当前节点。", "SkipTaskAndContinueCmd_1", "bos-wf-engine"));
            }
            new ActivateProcessInstanceCmd(processInstance.getId()).execute(commandContext);
        }
        Map<String, Object> skipVariables = mergeVariables();
        TaskHelper taskHelper = commandContext.getProcessEngineConfiguration().getTaskHelper();
        ExecutionEntity miRoot = findMultiInstanceRoot(commandContext, execution);
        if (miRoot != null) {
            skipMultiInstance(commandContext, taskHelper, miRoot, skipVariables);
            return null;
        }
        execution.setVariablesLocal(skipVariables);
        List<TaskEntity> tasks = findTasks(commandContext, execution);
        if (tasks.isEmpty()) {
            Context.getAgenda().planTakeOutgoingSequenceFlowsOperation(execution, true);
            return null;
        }
        // One task triggers the execution; any other task of the same execution is only finished.
        for (int i = 0; i < tasks.size(); i++) {
            TaskEntity task = tasks.get(i);
            task.setVariablesLocal(skipVariables);
            if (i == tasks.size() - 1) {
                execution.setCurrentTask(task);
                taskHelper.CompleteTask(task, userId, skipVariables, true);
            } else {
                taskHelper.completeTaskWithOutContinue(task, userId, skipVariables, true);
            }
        }
        return null;
    }

    /**
     * The instances under the multi-instance root are finished and removed with the root, and the
     * node's own execution (the root's parent) leaves the node, as the multi-instance behaviour
     * does when the node completes.
     */
    private void skipMultiInstance(CommandContext commandContext, TaskHelper taskHelper, ExecutionEntity root,
            Map<String, Object> skipVariables) {
        ExecutionEntityManager executionManager = commandContext.getExecutionEntityManager();
        List<ExecutionEntity> instances = new ArrayList<>(executionManager.findChildExecutionsByParentExecutionId(root.getId()));
        for (ExecutionEntity instance : instances) {
            for (TaskEntity task : findTasks(commandContext, instance)) {
                task.setVariablesLocal(skipVariables);
                taskHelper.completeTaskWithOutContinue(task, userId, skipVariables, true);
            }
            executionManager.deleteExecutionAndRelatedData(instance, SKIP_REASON, false);
        }
        ExecutionEntity nodeExecution = root.getParent();
        executionManager.deleteExecutionAndRelatedData(root, SKIP_REASON, false);
        if (nodeExecution == null) {
            return;
        }
        nodeExecution.setVariablesLocal(skipVariables);
        nodeExecution.setActive(true);
        executionManager.update(nodeExecution);
        Context.getAgenda().planTakeOutgoingSequenceFlowsOperation(nodeExecution, true);
    }

    /** The multi-instance root the execution is or holds, else null. */
    private static ExecutionEntity findMultiInstanceRoot(CommandContext commandContext, ExecutionEntity exe) {
        if (exe.isMultiInstanceRoot()) {
            return exe;
        }
        for (ExecutionEntity child : commandContext.getExecutionEntityManager().findChildExecutionsByParentExecutionId(exe.getId())) {
            if (child.isMultiInstanceRoot()) {
                return child;
            }
        }
        return null;
    }

    private static List<TaskEntity> findTasks(CommandContext commandContext, ExecutionEntity exe) {
        List<TaskEntity> tasks = commandContext.getTaskEntityManager().findTasksByExecutionId(exe.getId());
        List<TaskEntity> result = new ArrayList<>();
        if (tasks != null) {
            for (TaskEntity task : tasks) {
                // Sub tasks (joint audit members) go with their parent task.
                if (task.getParentTaskId() == null || task.getParentTaskId() == 0L) {
                    result.add(task);
                }
            }
        }
        return result;
    }

    /** The defaults of the dynType (see DynamicFlowUtil), overwritten by the given values. */
    private Map<String, Object> mergeVariables() {
        Map<String, Object> merged = new HashMap<>();
        Object dynType = variables == null ? null : variables.get("dynType");
        if (dynType != null) {
            Map<String, String> defaults = DynamicFlowUtil.getVariableCollectionByScense(dynType + "curNode");
            if (defaults != null) {
                merged.putAll(defaults);
            }
        }
        if (variables != null) {
            for (Map.Entry<String, Object> entry : variables.entrySet()) {
                if (entry.getValue() != null) {
                    merged.put(entry.getKey(), entry.getValue());
                }
            }
        }
        return merged;
    }
}
