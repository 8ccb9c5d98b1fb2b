/*
 * Carries the variable map that came with the action, beside the entity and type kept by the
 * parent class, and a flag for whether those variables are local. Both are set once in the
 * constructor, and the class offers no setters for them.
 */
package kd.bos.workflow.engine.delegate.event.impl;

import java.util.Map;

import kd.bos.workflow.engine.delegate.event.ActivitiEntityWithVariablesEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;

/**
 * Entity event with the variables given to the action.
 */
@SuppressWarnings("rawtypes")
public class ActivitiEntityWithVariablesEventImpl extends ActivitiEntityEventImpl implements ActivitiEntityWithVariablesEvent {

    /**
     * Raw map, handed to listeners as given; it may be null if the caller passed null.
     */
    protected Map variables;
    protected boolean localScope;

    public ActivitiEntityWithVariablesEventImpl(Object entity, Map variables, boolean localScope, ActivitiEventType type) {
        super(entity, type);
        this.variables = variables;
        this.localScope = localScope;
    }

    @Override
    public Map getVariables() {
        return variables;
    }

    @Override
    public boolean isLocalScope() {
        return localScope;
    }
}
