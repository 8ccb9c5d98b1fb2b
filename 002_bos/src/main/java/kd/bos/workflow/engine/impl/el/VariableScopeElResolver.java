/*
 * Resolves bare EL identifiers against one variable scope. The lookup order is: "execution" gives
 * the scope itself, then a non-null transient variable, then a variable the scope reports it has.
 * Whenever it answers, it marks the property resolved, so later resolvers in a composite chain are
 * skipped. Otherwise it returns null unresolved and leaves the name to them. Writes go only to
 * variables that already exist, and properties of an object, where the base is non-null, are never
 * handled here.
 */
package kd.bos.workflow.engine.impl.el;

import java.beans.FeatureDescriptor;
import java.util.Iterator;

import javax.el.ELContext;
import javax.el.ELResolver;

import kd.bos.workflow.engine.delegate.VariableScope;

/**
 * Resolves identifiers to the variables of the scope (transient ones first); "execution" is the
 * scope itself.
 */
public class VariableScopeElResolver extends ELResolver {

    public static final String EXECUTION_KEY = "execution";

    protected VariableScope variableScope;

    public VariableScopeElResolver(VariableScope variableScope) {
        this.variableScope = variableScope;
    }

    @Override
    public Object getValue(ELContext context, Object base, Object property) {
        // For a.b the base is the value of a, so that property is left to bean or map resolvers;
        // returning without marking resolved lets the next resolver try.
        if (base != null || property == null || variableScope == null) {
            return null;
        }
        String variable = property.toString();
        if (EXECUTION_KEY.equals(variable)) {
            context.setPropertyResolved(true);
            return variableScope;
        }
        // A transient variable shadows a persistent one of the same name, but a transient holding
        // null counts as absent and falls through.
        Object transientValue = variableScope.getTransientVariable(variable);
        if (transientValue != null) {
            context.setPropertyResolved(true);
            return transientValue;
        }
        // hasVariable is checked first, so a variable that exists with a null value still
        // resolves, to null, instead of falling through.
        if (variableScope.hasVariable(variable)) {
            context.setPropertyResolved(true);
            return variableScope.getVariable(variable);
        }
        return null;
    }

    @Override
    public boolean isReadOnly(ELContext context, Object base, Object property) {
        // For any other name true is returned without marking resolved, so another resolver may
        // still answer.
        if (base == null && property != null && variableScope != null && variableScope.hasVariable(property.toString())) {
            context.setPropertyResolved(true);
            return false;
        }
        return true;
    }

    @Override
    public void setValue(ELContext context, Object base, Object property, Object value) {
        // Assignment never creates a variable: for an unknown name nothing is set and the property
        // stays unresolved.
        if (base == null && property != null && variableScope != null && variableScope.hasVariable(property.toString())) {
            context.setPropertyResolved(true);
            variableScope.setVariable(property.toString(), value);
        }
    }

    @Override
    public Class<?> getType(ELContext context, Object base, Object property) {
        return Object.class;
    }

    @Override
    public Iterator<FeatureDescriptor> getFeatureDescriptors(ELContext context, Object base) {
        return null;
    }

    @Override
    public Class<?> getCommonPropertyType(ELContext context, Object base) {
        return Object.class;
    }
}
