/*
 * Models a task that carries an event key, event name and event type, together with inbound and
 * outbound message lists exposed through IMessageSupport. clone creates an empty instance and
 * calls setValues. That method copies Task state through super, copies the event strings, and
 * takes cloned message lists from BpmnModelUtil.getClonedMessageModel.
 */
package kd.bos.workflow.bpmn.model;

import java.util.List;

import kd.bos.workflow.engine.impl.util.BpmnModelUtil;

public class BroadcastTask extends Task implements IMessageSupport {
    private static final long serialVersionUID = -3305557794070616907L;
    private String event;
    private String eventName;
    private String eventType;
    private List<MessageSendModel> inMsg;
    private List<MessageSendModel> outMsg;

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    @Override
    public List<MessageSendModel> getInMsg() {
        return inMsg;
    }

    @Override
    public void setInMsg(List<MessageSendModel> inMsg) {
        this.inMsg = inMsg;
    }

    @Override
    public List<MessageSendModel> getOutMsg() {
        return outMsg;
    }

    @Override
    public void setOutMsg(List<MessageSendModel> outMsg) {
        this.outMsg = outMsg;
    }

    @Override
    public BroadcastTask clone() {
        BroadcastTask task = new BroadcastTask();
        task.setValues(this);
        return task;
    }

    public void setValues(BroadcastTask otherElement) {
        super.setValues(otherElement);
        setEvent(otherElement.getEvent());
        setEventName(otherElement.getEventName());
        setEventType(otherElement.getEventType());

        // A null or empty source list is skipped, so the copy's list stays null. An empty inMsg on
        // the source therefore becomes null on a clone rather than an empty list.
        if (otherElement.inMsg != null && !otherElement.inMsg.isEmpty()) {
            this.setInMsg(BpmnModelUtil.getClonedMessageModel(otherElement.inMsg));
        }
        if (otherElement.outMsg != null && !otherElement.outMsg.isEmpty()) {
            this.setOutMsg(BpmnModelUtil.getClonedMessageModel(otherElement.outMsg));
        }
    }
}
