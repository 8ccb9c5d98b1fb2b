/*
 * Activity event extended with a signal's name and payload. Both start null and are set through
 * setters after construction, because the constructor takes only the event type.
 */
package kd.bos.workflow.engine.delegate.event.impl;

import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.ActivitiSignalEvent;

/**
 * Activity event that carries a received signal.
 */
public class ActivitiSignalEventImpl extends ActivitiActivityEventImpl implements ActivitiSignalEvent {

    protected String signalName;
    /**
     * Payload of any type, passed to listeners as given.
     */
    protected Object signalData;

    public ActivitiSignalEventImpl(ActivitiEventType type) {
        super(type);
    }

    @Override
    public String getSignalName() {
        return signalName;
    }

    public void setSignalName(String signalName) {
        this.signalName = signalName;
    }

    @Override
    public Object getSignalData() {
        return signalData;
    }

    public void setSignalData(Object signalData) {
        this.signalData = signalData;
    }
}
