/*
 * Declares the variable access contract for workflow scopes: reads, writes, existence checks and
 * removals of persistent variables, and a parallel family for transient ones. Most operations come
 * in a plain form and a Local form, the Local one confined to this scope.
 */
package kd.bos.workflow.engine.delegate;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Scope that holds process variables: persistent ones (stored with the execution or task) and
 * transient ones (kept only for the running command). Local calls stay on this scope; the others
 * look up and write through to the parent scopes.
 */
public interface VariableScope {

    Map<String, Object> getVariables();

    Map<String, Object> getVariablesLocal();

    Object getVariable(String variableName);

    Object getVariableLocal(String variableName);

    /**
     * Matches the name without regard to case; which variable wins when several names differ only
     * in case is left to the implementation.
     */
    Object getVariableIgnoreCase(String variableName);

    <T> T getVariable(String variableName, Class<T> variableClass);

    <T> T getVariableLocal(String variableName, Class<T> variableClass);

    Set<String> getVariableNames();

    Set<String> getVariableNamesLocal();

    void setVariable(String variableName, Object value);

    /**
     * Unlike setVariable this returns a value; what it holds is defined by the implementation.
     */
    Object setVariableLocal(String variableName, Object value);

    void setVariables(Map<String, ? extends Object> variables);

    void setVariablesLocal(Map<String, ? extends Object> variables);

    boolean hasVariables();

    boolean hasVariablesLocal();

    boolean hasVariable(String variableName);

    boolean hasVariableLocal(String variableName);

    /**
     * Together with getVariableIgnoreCase and removeVariableLocalIgnoreCase, these are the only
     * case-insensitive members; all others match names exactly.
     */
    boolean hasVariableIgnoreCase(String variableName);

    void removeVariable(String variableName);

    void removeVariableLocal(String variableName);

    void removeVariableLocalIgnoreCase(String variableName);

    void removeVariables(Collection<String> variableNames);

    void removeVariablesLocal(Collection<String> variableNames);

    /**
     * The no-argument remove methods take no names, so they act on all variables the call reaches.
     */
    void removeVariables();

    void removeVariablesLocal();

    /**
     * Transient accessors mirror the persistent ones with the same plain and Local pairing, but
     * set, get and remove through their own methods.
     */
    void setTransientVariablesLocal(Map<String, Object> transientVariables);

    void setTransientVariableLocal(String variableName, Object variableValue);

    void setTransientVariables(Map<String, Object> transientVariables);

    void setTransientVariable(String variableName, Object variableValue);

    Object getTransientVariableLocal(String variableName);

    Map<String, Object> getTransientVariablesLocal();

    Object getTransientVariable(String variableName);

    Map<String, Object> getTransientVariables();

    void removeTransientVariableLocal(String variableName);

    void removeTransientVariablesLocal();

    void removeTransientVariable(String variableName);

    void removeTransientVariables();
}
