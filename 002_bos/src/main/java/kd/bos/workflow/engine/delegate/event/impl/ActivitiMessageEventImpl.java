/*
 * Activity event extended with a message's name and payload. Both start null and are set through
 * setters after construction, because the constructor takes only the event type.
 */
package kd.bos.workflow.engine.delegate.event.impl;

import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.ActivitiMessageEvent;

/**
 * Activity event that carries a message.
 */
public class ActivitiMessageEventImpl extends ActivitiActivityEventImpl implements ActivitiMessageEvent {

    protected String messageName;
    /**
     * Payload of any type, passed to listeners as given.
     */
    protected Object messageData;

    public ActivitiMessageEventImpl(ActivitiEventType type) {
        super(type);
    }

    @Override
    public String getMessageName() {
        return messageName;
    }

    public void setMessageName(String messageName) {
        this.messageName = messageName;
    }

    @Override
    public Object getMessageData() {
        return messageData;
    }

    public void setMessageData(Object messageData) {
        this.messageData = messageData;
    }
}
