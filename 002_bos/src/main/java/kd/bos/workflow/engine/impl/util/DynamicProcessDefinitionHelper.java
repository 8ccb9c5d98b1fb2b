package kd.bos.workflow.engine.impl.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;

/**
 * Chooses among the processes that may start for a bill operation.
 */
public class DynamicProcessDefinitionHelper {

    private DynamicProcessDefinitionHelper() {
    }

    /**
     * The candidates (maps with "number" and "startcondition") whose start condition holds for the
     * bill; candidates without a condition always stay. The order is kept.
     */
    public static List<Map<String, Object>> filterProcessByCondition(List<Map<String, Object>> processDefinitions,
            VariableScope scope, String operation, String entityNumber) {
        // A null list gives an empty list, never null.
        List<Map<String, Object>> ret = new ArrayList<>();
        if (processDefinitions == null) {
            return ret;
        }
        for (Map<String, Object> definition : processDefinitions) {
            String condition = (String) definition.get("startcondition");
            // Labels this condition evaluation for ConditionUtil by process number, bill entity
            // and operation.
            String key = String.format("startUp: %s: entityNumber: %s, operation: %s", definition.get("number"), entityNumber,
                    operation);
            // An empty condition short-circuits, so no evaluation runs for it.
            if (WfUtils.isEmpty(condition) || ConditionUtil.hasTrueCondition(condition, scope, key)) {
                ret.add(definition);
            }
        }
        return ret;
    }
}
