/*
 * Holds the node details of an activity event in mutable fields that the creator fills through
 * setters after construction. Only the event type is fixed by the constructor, so any detail not
 * set stays null. The flow element is exposed only on this class, not through
 * ActivitiActivityEvent.
 */
package kd.bos.workflow.engine.delegate.event.impl;

import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.delegate.event.ActivitiActivityEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;

/**
 * Event about a node of a process instance.
 */
public class ActivitiActivityEventImpl extends ActivitiEventImpl implements ActivitiActivityEvent {

    protected String activityId;
    protected String activityName;
    protected String activityType;
    protected FlowElement flowElement;

    public ActivitiActivityEventImpl(ActivitiEventType type) {
        super(type);
    }

    @Override
    public String getActivityId() {
        return activityId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    @Override
    public String getActivityName() {
        return activityName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    @Override
    public String getActivityType() {
        return activityType;
    }

    public void setActivityType(String activityType) {
        this.activityType = activityType;
    }

    public FlowElement getFlowElement() {
        return flowElement;
    }

    public void setFlowElement(FlowElement flowElement) {
        this.flowElement = flowElement;
    }
}
