package kd.bos.workflow.engine.impl.cmd.management;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.workflow.engine.WfConstanst;
import kd.bos.workflow.engine.impl.cmd.task.SkipTaskAndContinueCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.DynamicFlowUtil;

/**
 * 超时跳过: every node of the process instance that waits in a task is left as "expireSkip", done
 * by the administrator. The tasks of one multi-instance node are skipped once, through their root
 * execution. A process instance without tasks is left as it is.
 */
public class ExpireSkipCmd implements Command<Void>, Serializable {

    private static final long serialVersionUID = 1L;

    private final Long processInstanceId;

    public ExpireSkipCmd(Long processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        if (processInstanceId == null) {
            return null;
        }
        List<TaskEntity> tasks = commandContext.getTaskEntityManager().findTasksByProcessInstanceId(processInstanceId);
        if (tasks == null || tasks.isEmpty()) {
            return null;
        }
        // Keeps the first-seen order of executions and drops repeats, so several tasks of one node
        // skip that node once.
        Set<Long> executionIds = new LinkedHashSet<>();
        Map<Long, ExecutionEntity> executions = new HashMap<>();
        for (TaskEntity task : tasks) {
            // Subtasks are passed over; a parent id of 0 counts as none.
            if (task.getParentTaskId() != null && task.getParentTaskId() != 0L) {
                continue;
            }
            ExecutionEntity execution = task.getExecution();
            // Loads the execution when the task does not hold it; a task with neither is ignored.
            if (execution == null && task.getExecutionId() != null) {
                execution = commandContext.getExecutionEntityManager().findById(task.getExecutionId());
            }
            if (execution == null) {
                continue;
            }
            ExecutionEntity parent = execution.getParent();
            // Only the direct parent is checked, and a multi-instance root stands for all of its
            // instances.
            if (parent != null && parent.isMultiInstanceRoot()) {
                execution = parent;
            }
            if (executionIds.add(execution.getId())) {
                executions.put(execution.getId(), execution);
            }
        }
        for (Long executionId : executionIds) {
            // A fresh map per execution, so no skip sees another's variables.
            Map<String, Object> variables = new HashMap<>();
            variables.put("dynType", DynamicFlowUtil.EXPIRESKIP);
            new SkipTaskAndContinueCmd(executions.get(executionId), WfConstanst.ADMIN, variables, false).execute(commandContext);
        }
        return null;
    }
}
