/*
 * Runs a user's task-centre rules against one task. verifyConditionsAndExecute loads the task from
 * the current command context, gathers the rules attached to the user's navigation folders and
 * then the user's rules without a folder, and passes each to verifyOneRuleAndExecute. That method
 * tests the rule's condition through ConditionUtil, using the task as the variable scope. When the
 * condition holds, it decodes the rule's operation list and runs each registered operation with
 * one shared OperationContext.
 */
package kd.bos.workflow.engine.impl.util.taskrule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterNavigationEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;
import kd.bos.workflow.engine.task.center.operation.IOperation;
import kd.bos.workflow.engine.task.center.operation.OperationsRegister;
import kd.bos.workflow.engine.task.center.operation.ctx.OperationContext;

/**
 * The task-centre rules of a user: when a task meets a rule's condition, the rule's operations
 * (move to a folder, set the level, circulate, transfer, ...) run on it. A rule's operations are
 * kept as JSON: [{"number": operation number, "params": {...}}, ...].
 */
public class VerifyConditionUtils {

    private static final Log log = LogFactory.getLog(VerifyConditionUtils.class);

    private VerifyConditionUtils() {
    }

    /** Runs every rule of the user (folder rules and the others) on the task. */
    public static void verifyConditionsAndExecute(Long taskId, Long userId) {
        // The command context is used without a null check, so this must be called while a command
        // is running.
        CommandContext commandContext = Context.getCommandContext();
        TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
        // An unknown task id ends the call quietly, and no rule is run.
        if (task == null) {
            return;
        }
        // Folder rules come first, in the order the folders are returned, followed by the rules
        // without a folder; each rule is tested and run in that order.
        List<TaskCenterRuleEntity> rules = new ArrayList<>();
        List<TaskCenterNavigationEntity> folders = commandContext.getTaskCenterNavigationEntityManager().getNavigationByUserid(userId);
        if (folders != null) {
            for (TaskCenterNavigationEntity folder : folders) {
                if (folder.getTaskCenterRuleEntity() != null) {
                    rules.add(folder.getTaskCenterRuleEntity());
                }
            }
        }
        List<TaskCenterRuleEntity> others = commandContext.getProcessEngineConfiguration().getTaskService()
                .getNoFolderTaskCenterRulesByUserId(userId);
        if (others != null) {
            rules.addAll(others);
        }
        for (TaskCenterRuleEntity rule : rules) {
            verifyOneRuleAndExecute(userId, taskId, commandContext, rule, task);
        }
    }

    /** Runs the rule's operations on the task when the task meets the rule's condition. */
    @SuppressWarnings("unchecked")
    public static void verifyOneRuleAndExecute(Long userId, Long taskId, CommandContext commandContext, TaskCenterRuleEntity rule,
            TaskEntity task) {
        if (rule == null || task == null) {
            return;
        }
        // The key is the rule id followed by "_taskCenter", so rule 1001 gives "1001_taskCenter".
        // ConditionUtil keeps the result under this key when the task belongs to a process.
        String key = ConditionUtil.getConInstKey(String.valueOf(rule.getId()), "taskCenter");
        // An empty condition counts as true, so a rule with no condition applies to every task.
        if (!ConditionUtil.hasTrueCondition(rule.getCondition(), task, key)) {
            return;
        }
        String operations = rule.getOperations();
        if (WfUtils.isEmpty(operations)) {
            return;
        }
        // All operations of this rule get the same context, filled once from the task.
        OperationContext context = new OperationContext();
        context.setTaskId(taskId);
        context.setProcessInstanceId(task.getProcessInstanceId());
        context.setProcessDefinitionId(task.getProcessDefinitionId());
        context.setBusinessKey(task.getBusinessKey());
        context.setElementId(task.getTaskDefinitionKey());
        List<Map<String, Object>> list = SerializationUtils.fromJsonStringToList(operations, Map.class);
        for (Map<String, Object> operation : list) {
            String number = (String) operation.get("number");
            IOperation op = OperationsRegister.getInstance().getOperation(number);
            // An operation number with no registered operation is logged and skipped, and the
            // remaining operations still run.
            if (op == null) {
                log.warn(String.format("task rule %s: unknown operation %s", rule.getId(), number));
                continue;
            }
            Map<String, Object> params = (Map<String, Object>) operation.get("params");
            // The user id is added to the operation's params. When an entry has no "params", the
            // operation receives null and gets no user id.
            if (params != null) {
                params.put("userId", userId);
            }
            op.execute(context, params);
        }
    }
}
