package kd.bos.workflow.engine.impl.util.condition;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.extitf.ExtItfCallerType;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricConditionRuleInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * Evaluates conditions (sequence flows, skips, auto-audit, batch rules, start conditions). A
 * condition is an expression like "${proc.UserTask1AuditNumber == 'Consent'}" or a plug-in; an
 * empty condition holds. When a key is given and the scope belongs to a process, the result is
 * kept as a historic condition instance under that key.
 */
public class ConditionUtil {

    private static final Log log = LogFactory.getLog(ConditionUtil.class);

    private ConditionUtil() {
    }

    /** The key a condition's result is kept under: node number and the condition's use. */
    public static String getConInstKey(String nodeNumber, String type) {
        // For example, node "UserTask1" and use "taskCenter" give "UserTask1_taskCenter". A
        // sequence flow uses its source and its own id, as in "UserTask1_SequenceFlow3".
        return String.format("%s_%s", nodeNumber, type);
    }

    /** Whether the rule says anything: an expression or a plug-in. */
    public static boolean isConditionAvailable(ConditionalRuleEntity rule) {
        return rule != null && (WfUtils.isNotEmpty(rule.getExpression()) || WfUtils.isNotEmpty(rule.getPlugin()));
    }

    public static boolean hasTrueCondition(SequenceFlow sequenceFlow, VariableScope scope) {
        String key = getConInstKey(sequenceFlow.getSourceRef(), sequenceFlow.getId());
        // A rule object takes precedence over the plain expression. An empty rule therefore makes
        // the flow hold even when conditionExpression is set.
        if (sequenceFlow.getConditionalRule() != null) {
            return hasTrueCondition(sequenceFlow.getConditionalRule(), scope, key);
        }
        return hasTrueCondition(sequenceFlow.getConditionExpression(), scope, key);
    }

    public static boolean hasTrueCondition(ConditionalRuleEntity rule, VariableScope scope, String key) {
        if (!isConditionAvailable(rule)) {
            return true;
        }
        // A plug-in wins when both are set. Only a Boolean TRUE counts, so the string "true" or
        // null gives false.
        if (WfUtils.isNotEmpty(rule.getPlugin())) {
            Object ret = ExternalInterfaceUtil.executeExtItf(ExtItfCallerType.CONDITIONALRULE, rule.getPlugin(), scope);
            boolean result = Boolean.TRUE.equals(ret);
            // The plug-in name is kept in place of an expression.
            record(rule.getPlugin(), scope, key, result, rule.getId());
            return result;
        }
        boolean result = evaluate(rule.getExpression(), scope);
        record(rule.getExpression(), scope, key, result, rule.getId());
        return result;
    }

    public static boolean hasTrueCondition(String expression, VariableScope scope, String key) {
        // An empty expression holds and leaves no record.
        if (WfUtils.isEmpty(expression)) {
            return true;
        }
        boolean result = evaluate(expression, scope);
        record(expression, scope, key, result, null);
        return result;
    }

    private static boolean evaluate(String expression, VariableScope scope) {
        String expr = expression.trim();
        // After trimming, a bare expression is wrapped: "a == 1" becomes "${a == 1}".
        if (!expr.startsWith("${") && !expr.startsWith("#{")) {
            expr = "${" + expr + "}";
        }
        Object value = ExpressionCalculatorUtil.parseValue(null, scope, expr, null);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // A non-Boolean value is read as text case-insensitively: "TRUE" gives true, while 1 or
        // null gives false.
        return value != null && Boolean.parseBoolean(value.toString());
    }

    /** Keeps the result of a process condition as a historic condition instance. */
    private static void record(String expression, VariableScope scope, String key, boolean result, Long ruleId) {
        // Without a key the result is evaluated but not kept.
        if (WfUtils.isEmpty(key)) {
            return;
        }
        ExecutionEntity execution = null;
        // A task is recorded under its execution. Any other kind of scope is not recorded.
        if (scope instanceof TaskEntity) {
            execution = ((TaskEntity) scope).getExecution();
        } else if (scope instanceof ExecutionEntity) {
            execution = (ExecutionEntity) scope;
        }
        CommandContext commandContext = Context.getCommandContext();
        // Outside a command, or for an execution without a process instance, nothing is kept.
        if (execution == null || commandContext == null || execution.getProcessInstanceId() == null) {
            return;
        }
        try {
            HistoricConditionRuleInstanceEntity inst = commandContext.getHistoricConditionRuleInstanceEntityManager().create();
            inst.setProcessInstanceId(execution.getProcessInstanceId());
            inst.setProcessDefinitionId(execution.getProcessDefinitionId());
            inst.setExecutionId(execution.getId());
            inst.setActivityId(execution.getActivityId());
            inst.setActivityInstId(execution.getCurrentActInstId());
            inst.setBusinessKey(execution.getBusinessKey());
            inst.setConditionalRuleId(ruleId);
            inst.setKey(key);
            inst.setExpression(expression);
            // The result is kept as the text "true" or "false".
            inst.setLogMsg(String.valueOf(result));
            commandContext.getHistoricConditionRuleInstanceEntityManager().insert(inst);
        } catch (RuntimeException e) {
            // The record is for tracing only; a failure to keep it must not change the flow.
            log.warn(String.format("condition %s of %s not recorded: %s", key, execution.getProcessInstanceId(), e.getMessage()));
        }
    }

    /**
     * Puts what is known while the next nodes are calculated into the expression: the decision
     * (AuditNumber), approver (Assignee) and handling (ExecutionType) taken at earlier nodes and
     * the last approver, each as a quoted value in place of its process macro.
     */
    public static String handleMacroForCalculateNextNode(String expression, Map<String, String> nodeIdMapAuditNumber,
            Map<String, String> nodeIdMapAgreePersonId, String lastAssign, Map<String, String> nodeIdMapExecutionType,
            VariableScope scope) {
        if (WfUtils.isEmpty(expression)) {
            return expression;
        }
        // The replacements run in this order: decisions, then approvers, then handlings. For
        // example, {UserTask1: Consent} turns "proc.UserTask1AuditNumber == 'Consent'" into
        // "'Consent' == 'Consent'".
        String ret = replace(expression, nodeIdMapAuditNumber, "AuditNumber");
        ret = replace(ret, nodeIdMapAgreePersonId, "Assignee");
        ret = replace(ret, nodeIdMapExecutionType, "ExecutionType");
        if (lastAssign != null) {
            // \b stops a longer name such as proc.lastAssigneeX from being replaced.
            ret = ret.replaceAll("proc\\.lastAssignee\\b", "'" + lastAssign + "'");
        }
        return ret;
    }

    private static String replace(String expression, Map<String, String> values, String suffix) {
        if (values == null) {
            return expression;
        }
        String ret = expression;
        for (Map.Entry<String, String> entry : values.entrySet()) {
            // A null value leaves its macro in place for normal evaluation.
            if (entry.getValue() != null) {
                // The key is quoted so its characters match literally. The replacement is quoted
                // so $ and \ in a value stay as text.
                ret = ret.replaceAll("proc\\." + java.util.regex.Pattern.quote(entry.getKey() + suffix) + "\\b",
                        java.util.regex.Matcher.quoteReplacement("'" + entry.getValue() + "'"));
            }
        }
        return ret;
    }
}
