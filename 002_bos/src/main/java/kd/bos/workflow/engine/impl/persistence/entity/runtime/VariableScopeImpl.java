/*
 * Base for scopes that hold named variables and chain to a parent scope through
 * getParentVariableScope. Stored variables sit in variableInstances, which is filled on first
 * access from loadVariableInstances. Transient variables sit in a separate map that is never
 * written to the database. Reads look at transient values first, then stored ones, then the
 * parent. Writes and removals go to the nearest scope that holds the name; a new stored or
 * transient variable goes to the topmost scope, the one whose parent is null. Database and history
 * writes happen only when isVariablePersistent is true and a command context is active.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * 变量作用域：本地变量按名称保存在变量实例中（首次访问时从数据库加载），取不到时向父作用域查找；
 * 临时变量只在内存中，不入库。
 */
public abstract class VariableScopeImpl extends AbstractEntity implements VariableScope {

    private static final long serialVersionUID = 1L;

    /**
     * Both maps are transient and excluded from JSON, so a deserialized scope loads its variables
     * again on first access.
     */
    @JSONField(serialize = false)
    protected transient Map<String, VariableInstanceEntity> variableInstances;

    /**
     * Created only when the first transient variable is set, so null means none.
     */
    @JSONField(serialize = false)
    protected transient Map<String, Object> transientVariabes;

    public VariableScopeImpl() {
        super();
    }

    public VariableScopeImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    /** 从数据库读出本作用域的变量实例 */
    protected abstract Collection<VariableInstanceEntity> loadVariableInstances();

    protected abstract VariableScopeImpl getParentVariableScope();

    /** 把新建的变量实例挂到本作用域（流程实例、执行、任务） */
    protected abstract void initializeVariableInstanceBackPointer(VariableInstanceEntity variableInstance);

    protected abstract VariableInstanceEntity getSpecificVariable(String variableName);

    protected abstract List<VariableInstanceEntity> getSpecificVariables(Collection<String> variableNames);

    /**
     * Every method that reads variableInstances calls this first, because the map is null until
     * then. The LinkedHashMap keeps load order, which decides which of several case-insensitive
     * matches findNameIgnoreCase returns.
     */
    protected void ensureVariableInstancesInitialized() {
        if (variableInstances == null) {
            variableInstances = new LinkedHashMap<>();
            Collection<VariableInstanceEntity> loaded = loadVariableInstances();
            if (loaded != null) {
                for (VariableInstanceEntity v : loaded) {
                    variableInstances.put(v.getName(), v);
                }
            }
        }
    }

    // ---- read

    @Override
    public Map<String, Object> getVariables() {
        Map<String, Object> result = new HashMap<>();
        collectVariables(result);
        return result;
    }

    protected void collectVariables(Map<String, Object> result) {
        // The parent is collected first so this scope's values overwrite it: if the parent has x=1
        // and this scope has x=2, the result holds x=2.
        VariableScopeImpl parent = getParentVariableScope();
        if (parent != null) {
            parent.collectVariables(result);
        }
        result.putAll(getVariablesLocal());
        if (transientVariabes != null) {
            result.putAll(transientVariabes);
        }
    }

    @Override
    public Map<String, Object> getVariablesLocal() {
        ensureVariableInstancesInitialized();
        Map<String, Object> result = new HashMap<>();
        // Each stored value is decoded through getValue, so JSON-typed variables are parsed here.
        for (VariableInstanceEntity v : variableInstances.values()) {
            result.put(v.getName(), v.getValue());
        }
        if (transientVariabes != null) {
            result.putAll(transientVariabes);
        }
        return result;
    }

    @Override
    public Object getVariable(String variableName) {
        // A transient value hides a stored one of the same name, and both hide the parent's.
        if (transientVariabes != null && transientVariabes.containsKey(variableName)) {
            return transientVariabes.get(variableName);
        }
        ensureVariableInstancesInitialized();
        VariableInstanceEntity v = variableInstances.get(variableName);
        if (v != null) {
            return v.getValue();
        }
        VariableScopeImpl parent = getParentVariableScope();
        return parent != null ? parent.getVariable(variableName) : null;
    }

    @Override
    public Object getVariableLocal(String variableName) {
        if (transientVariabes != null && transientVariabes.containsKey(variableName)) {
            return transientVariabes.get(variableName);
        }
        ensureVariableInstancesInitialized();
        VariableInstanceEntity v = variableInstances.get(variableName);
        return v != null ? v.getValue() : null;
    }

    @Override
    public Object getVariableIgnoreCase(String variableName) {
        // A local match, stored or transient, wins over the parent's; the first matching name
        // found is then read exactly through getVariableLocal.
        String name = findNameIgnoreCase(variableName);
        if (name != null) {
            return getVariableLocal(name);
        }
        VariableScopeImpl parent = getParentVariableScope();
        return parent != null ? parent.getVariableIgnoreCase(variableName) : null;
    }

    private String findNameIgnoreCase(String variableName) {
        if (variableName == null) {
            return null;
        }
        ensureVariableInstancesInitialized();
        // Stored names are searched before transient ones.
        for (String name : variableInstances.keySet()) {
            if (variableName.equalsIgnoreCase(name)) {
                return name;
            }
        }
        if (transientVariabes != null) {
            for (String name : transientVariabes.keySet()) {
                if (variableName.equalsIgnoreCase(name)) {
                    return name;
                }
            }
        }
        return null;
    }

    @Override
    public <T> T getVariable(String variableName, Class<T> variableClass) {
        // Throws ClassCastException if the value found is not of the requested class; null passes
        // through.
        return variableClass.cast(getVariable(variableName));
    }

    @Override
    public <T> T getVariableLocal(String variableName, Class<T> variableClass) {
        return variableClass.cast(getVariableLocal(variableName));
    }

    @Override
    public Set<String> getVariableNames() {
        // Built from the merged map, so a name held in several scopes appears once.
        return new HashSet<>(getVariables().keySet());
    }

    @Override
    public Set<String> getVariableNamesLocal() {
        return new HashSet<>(getVariablesLocal().keySet());
    }

    @Override
    public boolean hasVariables() {
        if (hasVariablesLocal()) {
            return true;
        }
        VariableScopeImpl parent = getParentVariableScope();
        return parent != null && parent.hasVariables();
    }

    @Override
    public boolean hasVariablesLocal() {
        ensureVariableInstancesInitialized();
        // Forces the lazy load, so this can hit the database on the first call.
        return !variableInstances.isEmpty() || (transientVariabes != null && !transientVariabes.isEmpty());
    }

    @Override
    public boolean hasVariable(String variableName) {
        if (hasVariableLocal(variableName)) {
            return true;
        }
        VariableScopeImpl parent = getParentVariableScope();
        return parent != null && parent.hasVariable(variableName);
    }

    @Override
    public boolean hasVariableLocal(String variableName) {
        ensureVariableInstancesInitialized();
        return variableInstances.containsKey(variableName)
                || (transientVariabes != null && transientVariabes.containsKey(variableName));
    }

    @Override
    public boolean hasVariableIgnoreCase(String variableName) {
        if (findNameIgnoreCase(variableName) != null) {
            return true;
        }
        VariableScopeImpl parent = getParentVariableScope();
        return parent != null && parent.hasVariableIgnoreCase(variableName);
    }

    // ---- write

    /**
     * 已有同名变量的作用域（自身或上级）更新它；都没有时在最顶层作用域新建。
     */
    @Override
    public void setVariable(String variableName, Object value) {
        // The local check covers both stored and transient names, so a transient name is
        // overwritten through setVariableLocal as a stored variable.
        if (hasVariableLocal(variableName)) {
            setVariableLocal(variableName, value);
            return;
        }
        VariableScopeImpl parent = getParentVariableScope();
        if (parent != null) {
            parent.setVariable(variableName, value);
            return;
        }
        // Reached only at the topmost scope, so a name unknown everywhere is created at the root.
        // For example, a task scope under an execution under a process instance creates it on the
        // process instance.
        createVariableLocal(variableName, value);
    }

    @Override
    public Object setVariableLocal(String variableName, Object value) {
        ensureVariableInstancesInitialized();
        VariableInstanceEntity v = variableInstances.get(variableName);
        if (v != null) {
            v.setValue(value);
            updateVariableInstance(v);
        } else {
            createVariableLocal(variableName, value);
        }
        // Always returns null, never the previous value.
        return null;
    }

    /** 变量是否入库；只在内存中推演的作用域返回 false */
    protected boolean isVariablePersistent() {
        return true;
    }

    protected void updateVariableInstance(VariableInstanceEntity v) {
        CommandContext ctx = isVariablePersistent() ? Context.getCommandContext() : null;
        // A variable without an id has never been inserted, so its change stays in memory.
        if (ctx != null && v.getId() != null) {
            ctx.getVariableInstanceEntityManager().update(v);
            // History is written after the runtime update, so it records the new value.
            ctx.getHistoryManager().recordVariableUpdate(v);
        }
    }

    protected void createVariableLocal(String variableName, Object value) {
        ensureVariableInstancesInitialized();
        CommandContext ctx = isVariablePersistent() ? Context.getCommandContext() : null;
        VariableInstanceEntity v;
        if (ctx != null) {
            VariableInstanceEntityManager manager = ctx.getVariableInstanceEntityManager();
            v = manager.create(variableName, null, value);
            // The back pointer is set before insert so that the stored row carries its owning
            // identifiers.
            initializeVariableInstanceBackPointer(v);
            manager.insert(v);
            ctx.getHistoryManager().recordVariableUpdate(v);
        } else {
            // Without a command context, or when the scope is not persistent, the variable exists
            // only in this object's map and has no id. updateVariableInstance and
            // removeVariableLocal therefore never write it to the database.
            v = new VariableInstanceEntityImpl();
            v.setName(variableName);
            v.setValue(value);
            initializeVariableInstanceBackPointer(v);
        }
        // Replaces any earlier entry of the same name in the local map.
        variableInstances.put(variableName, v);
    }

    @Override
    public void setVariables(Map<String, ? extends Object> variables) {
        if (variables != null) {
            for (Map.Entry<String, ? extends Object> e : variables.entrySet()) {
                // Each entry is routed separately, so one map can update variables in different
                // scopes.
                setVariable(e.getKey(), e.getValue());
            }
        }
    }

    @Override
    public void setVariablesLocal(Map<String, ? extends Object> variables) {
        if (variables != null) {
            for (Map.Entry<String, ? extends Object> e : variables.entrySet()) {
                setVariableLocal(e.getKey(), e.getValue());
            }
        }
    }

    @Override
    public void removeVariable(String variableName) {
        // Removes from the nearest scope that holds the name; scopes further up keep their copy.
        if (hasVariableLocal(variableName)) {
            removeVariableLocal(variableName);
            return;
        }
        VariableScopeImpl parent = getParentVariableScope();
        if (parent != null) {
            parent.removeVariable(variableName);
        }
    }

    @Override
    public void removeVariableLocal(String variableName) {
        ensureVariableInstancesInitialized();
        if (transientVariabes != null) {
            // A local removal clears a transient and a stored variable of the same name together.
            transientVariabes.remove(variableName);
        }
        VariableInstanceEntity v = variableInstances.remove(variableName);
        CommandContext ctx = isVariablePersistent() ? Context.getCommandContext() : null;
        // The database delete runs only for stored rows, with an id, inside a persistent scope
        // that has a command context.
        if (v != null && v.getId() != null && ctx != null) {
            ctx.getVariableInstanceEntityManager().delete(v);
        }
    }

    @Override
    public void removeVariableLocalIgnoreCase(String variableName) {
        String name = findNameIgnoreCase(variableName);
        if (name != null) {
            removeVariableLocal(name);
        }
    }

    @Override
    public void removeVariables(Collection<String> variableNames) {
        if (variableNames != null) {
            // Iterates over a copy, so removing variables cannot disturb iteration of the
            // collection passed in.
            for (String name : new ArrayList<>(variableNames)) {
                removeVariable(name);
            }
        }
    }

    @Override
    public void removeVariablesLocal(Collection<String> variableNames) {
        if (variableNames != null) {
            for (String name : new ArrayList<>(variableNames)) {
                removeVariableLocal(name);
            }
        }
    }

    @Override
    public void removeVariables() {
        // Covers every name visible from here, so variables in parent scopes are removed as well.
        removeVariables(getVariableNames());
    }

    @Override
    public void removeVariablesLocal() {
        removeVariablesLocal(getVariableNamesLocal());
    }

    // ---- transient variables

    @Override
    public void setTransientVariablesLocal(Map<String, Object> transientVariables) {
        if (transientVariables != null) {
            for (Map.Entry<String, Object> e : transientVariables.entrySet()) {
                setTransientVariableLocal(e.getKey(), e.getValue());
            }
        }
    }

    @Override
    public void setTransientVariableLocal(String variableName, Object variableValue) {
        // The map is created on first use, which keeps getTransientVariableLocal and the other
        // readers null-safe.
        if (transientVariabes == null) {
            transientVariabes = new HashMap<>();
        }
        transientVariabes.put(variableName, variableValue);
    }

    @Override
    public void setTransientVariables(Map<String, Object> transientVariables) {
        if (transientVariables != null) {
            for (Map.Entry<String, Object> e : transientVariables.entrySet()) {
                setTransientVariable(e.getKey(), e.getValue());
            }
        }
    }

    /** 临时变量放在最顶层作用域，整个流程实例内可见 */
    @Override
    public void setTransientVariable(String variableName, Object variableValue) {
        VariableScopeImpl parent = getParentVariableScope();
        if (parent != null) {
            // Delegates upward until the scope with no parent stores the value.
            parent.setTransientVariable(variableName, variableValue);
        } else {
            setTransientVariableLocal(variableName, variableValue);
        }
    }

    @Override
    public Object getTransientVariableLocal(String variableName) {
        return transientVariabes != null ? transientVariabes.get(variableName) : null;
    }

    @Override
    public Map<String, Object> getTransientVariablesLocal() {
        // Returns the live map when one exists, so callers' changes affect this scope; otherwise
        // it returns a fresh empty map that is not kept.
        return transientVariabes != null ? transientVariabes : new HashMap<>();
    }

    @Override
    public Object getTransientVariable(String variableName) {
        if (transientVariabes != null && transientVariabes.containsKey(variableName)) {
            return transientVariabes.get(variableName);
        }
        VariableScopeImpl parent = getParentVariableScope();
        return parent != null ? parent.getTransientVariable(variableName) : null;
    }

    @Override
    public Map<String, Object> getTransientVariables() {
        Map<String, Object> result = new HashMap<>();
        VariableScopeImpl parent = getParentVariableScope();
        if (parent != null) {
            // The parent's values are added first so this scope's values win on equal names.
            result.putAll(parent.getTransientVariables());
        }
        if (transientVariabes != null) {
            result.putAll(transientVariabes);
        }
        return result;
    }

    @Override
    public void removeTransientVariableLocal(String variableName) {
        if (transientVariabes != null) {
            transientVariabes.remove(variableName);
        }
    }

    @Override
    public void removeTransientVariablesLocal() {
        if (transientVariabes != null) {
            transientVariabes.clear();
        }
    }

    @Override
    public void removeTransientVariable(String variableName) {
        // Only the nearest scope holding the name loses it; an equal name further up stays
        // visible.
        if (transientVariabes != null && transientVariabes.containsKey(variableName)) {
            transientVariabes.remove(variableName);
            return;
        }
        VariableScopeImpl parent = getParentVariableScope();
        if (parent != null) {
            parent.removeTransientVariable(variableName);
        }
    }

    @Override
    public void removeTransientVariables() {
        // Clears this scope and then every ancestor, unlike removeTransientVariablesLocal, which
        // clears only this one.
        removeTransientVariablesLocal();
        VariableScopeImpl parent = getParentVariableScope();
        if (parent != null) {
            parent.removeTransientVariables();
        }
    }
}
