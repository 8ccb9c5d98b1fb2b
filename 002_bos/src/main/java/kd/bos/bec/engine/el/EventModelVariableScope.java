/*
 * Exposes the top-level fields of a json event as transient variables of a standalone scope, so
 * that expressions can read them. The scope has no parent and no stored variables, so only those
 * fields are visible.
 */
package kd.bos.bec.engine.el;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableScopeImpl;

/**
 * json 事件的变量作用域：事件源 json 的各个顶层键值作为临时变量，供表达式计算
 */
public class EventModelVariableScope extends VariableScopeImpl {
    private static final long serialVersionUID = 1L;

    @SuppressWarnings("unchecked")
    public EventModelVariableScope(String json) {
        // Only text whose trimmed form starts with "{" is parsed; null, arrays and plain values
        // leave the scope empty. For example, {"amount":150,"org":{...}} yields the variables
        // amount and org, with org holding the parsed nested value.
        if (json != null && json.trim().startsWith("{")) {
            Map<String, Object> values = SerializationUtils.fromJsonString(json, Map.class);
            if (values != null) {
                for (Map.Entry<String, Object> e : values.entrySet()) {
                    setTransientVariable(e.getKey(), e.getValue());
                }
            }
        }
    }

    @Override
    protected Collection<VariableInstanceEntity> loadVariableInstances() {
        return new ArrayList<>();
    }

    @Override
    protected VariableScopeImpl getParentVariableScope() {
        return null;
    }

    @Override
    protected void initializeVariableInstanceBackPointer(VariableInstanceEntity variableInstance) {
        // json 事件没有持久的变量，无需挂接
    }

    @Override
    protected VariableInstanceEntity getSpecificVariable(String variableName) {
        return null;
    }

    @Override
    protected List<VariableInstanceEntity> getSpecificVariables(Collection<String> variableNames) {
        return new ArrayList<>();
    }
}
