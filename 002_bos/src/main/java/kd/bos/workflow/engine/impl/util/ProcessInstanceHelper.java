package kd.bos.workflow.engine.impl.util;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.bpmn.model.Variable;
import kd.bos.workflow.engine.delegate.VariableScope;

/**
 * Helps start process instances: the variables a process declares, with their default values.
 */
public class ProcessInstanceHelper {

    /**
     * The declared variables with their default values, converted to the declared type
     * ("number", "boolean", text otherwise); variables already set on the scope keep their value.
     */
    public Map<String, Object> processVariables(List<Variable> variables, VariableScope scope) {
        Map<String, Object> ret = new HashMap<>();
        if (variables == null) {
            return ret;
        }
        for (Variable variable : variables) {
            if (variable == null || variable.getName() == null) {
                continue;
            }
            if (scope != null && scope.hasVariable(variable.getName())) {
                continue;
            }
            ret.put(variable.getName(), convert(variable.getType(), variable.getDefaultValue()));
        }
        return ret;
    }

    private static Object convert(String type, Object value) {
        if (value == null || value instanceof Boolean || value instanceof Number) {
            return value;
        }
        String text = value.toString();
        if (text.isEmpty()) {
            return null;
        }
        if ("number".equalsIgnoreCase(type) || "decimal".equalsIgnoreCase(type)) {
            return new BigDecimal(text);
        }
        if ("boolean".equalsIgnoreCase(type)) {
            return Boolean.valueOf(text);
        }
        return text;
    }
}
