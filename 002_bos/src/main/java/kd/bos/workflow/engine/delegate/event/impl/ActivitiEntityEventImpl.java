/*
 * Entity event whose constructor rejects a null entity, so getEntity never returns null.
 */
package kd.bos.workflow.engine.delegate.event.impl;

import kd.bos.workflow.engine.delegate.event.ActivitiEntityEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;

/**
 * Event about an entity; the entity is required.
 */
public class ActivitiEntityEventImpl extends ActivitiEventImpl implements ActivitiEntityEvent {

    protected Object entity;

    public ActivitiEntityEventImpl(Object entity, ActivitiEventType type) {
        super(type);
        // Fails fast with IllegalArgumentException before the entity is stored.
        if (entity == null) {
            throw new IllegalArgumentException("Entity cannot be null.");
        }
        this.entity = entity;
    }

    @Override
    public Object getEntity() {
        return entity;
    }
}
