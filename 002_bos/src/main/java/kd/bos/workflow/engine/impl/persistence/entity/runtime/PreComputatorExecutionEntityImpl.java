/*
 * Execution used to run a process forward in memory. The copy constructor takes the source's
 * stored properties, current element, variables and transient variables. Overridden hooks then
 * make VariableScopeImpl keep every variable in this object's own map: nothing is loaded from the
 * database, no parent scope is consulted, and no variable write reaches the command context.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 预计算用的执行：在内存中推演流程走向，不写数据库。由真实执行复制而来时带上其属性、当前节点与变量；
 * 推演中设置的变量只留在本对象上。
 */
public class PreComputatorExecutionEntityImpl extends ExecutionEntityImpl {

    private static final long serialVersionUID = 1L;

    public PreComputatorExecutionEntityImpl() {
        super();
    }

    public PreComputatorExecutionEntityImpl(ExecutionEntityImpl source) {
        // Each property name of the source type is copied only if this object's type also has it,
        // so differing types do not fail.
        super();
        for (IDataEntityProperty property : source.getDynamicObject().getDynamicObjectType().getProperties()) {
            String name = property.getName();
            if (dynamicObject.containsProperty(name)) {
                dynamicObject.set(name, source.getDynamicObject().get(name));
            }
        }
        // Keeps the source's inserted flag, so code that branches on it treats the copy like the
        // original.
        setInserted(source.isInserted());
        setCurrentFlowElement(source.getCurrentFlowElement());
        // The temporary variable map is carried over only from another in-memory execution.
        if (source instanceof PreComputatorExecutionEntityImpl) {
            setTempVariableMap(source.getTempVariableMap());
        }
        // getVariables on the source may merge its parent scopes and transient values, so each
        // visible name becomes a local variable here. createVariableLocal takes its in-memory
        // branch because isVariablePersistent is already overridden during construction.
        Map<String, Object> vars = source.getVariables();
        if (vars != null) {
            for (Map.Entry<String, Object> e : vars.entrySet()) {
                createVariableLocal(e.getKey(), e.getValue());
            }
        }
        Map<String, Object> transients = source.getTransientVariables();
        if (transients != null) {
            // Transient values stay transient on the copy instead of becoming stored variables.
            setTransientVariablesLocal(transients);
        }
    }

    /** 推演中的变量只在内存中 */
    @Override
    protected boolean isVariablePersistent() {
        // Turns off every database and history write in VariableScopeImpl's create, update and
        // remove paths.
        return false;
    }

    @Override
    protected Collection<VariableInstanceEntity> loadVariableInstances() {
        // An empty result makes the lazy variable load start from an empty map, so variables come
        // only from the constructor copy and later set calls.
        return new ArrayList<>();
    }

    /** 变量已在构造时全部复制到本对象，不再向上级作用域查找 */
    @Override
    protected VariableScopeImpl getParentVariableScope() {
        return null;
    }

    @Override
    protected VariableInstanceEntity getSpecificVariable(String variableName) {
        // Looks only at the local map, since no parent scope is consulted.
        ensureVariableInstancesInitialized();
        return variableInstances.get(variableName);
    }

    @Override
    protected List<VariableInstanceEntity> getSpecificVariables(Collection<String> variableNames) {
        ensureVariableInstancesInitialized();
        List<VariableInstanceEntity> list = new ArrayList<>();
        // Names that are absent are skipped, so the list can be shorter than variableNames.
        for (String name : variableNames) {
            if (variableInstances.containsKey(name)) {
                list.add(variableInstances.get(name));
            }
        }
        return list;
    }
}
