package kd.bos.workflow.engine.extitf;

/**
 * What a plug-in call is about: the event that fired it and the entity of the bill.
 */
public class ExtItfParameter {

    /**
     * Both fields stay null until set.
     */
    private String event;
    private String entityNumber;

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }
}
