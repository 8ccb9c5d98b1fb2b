/*
 * Serializable base of the event types, holding the event definition's id and number and the
 * source. Subclasses pass the source through the protected constructor. The no-argument
 * constructor leaves all three fields null until their setters are called.
 */
package kd.bos.bec.model;

import java.io.Serializable;

/**
 * 业务事件：事件定义（id、编码）与事件源（实体事件为单据，json 事件为 json 文本）
 */
public abstract class KDBizEvent implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long eventId;
    private String eventNumber;
    private String source;

    protected KDBizEvent() {
    }

    protected KDBizEvent(String source) {
        this.source = source;
    }

    public Long getEventId() { return eventId; }
    public void setEventId(Long eventId) { this.eventId = eventId; }
    public String getEventNumber() { return eventNumber; }
    public void setEventNumber(String eventNumber) { this.eventNumber = eventNumber; }
    public String getSource() { return source; }
    public void setSource(String source) { this.source = source; }
}
