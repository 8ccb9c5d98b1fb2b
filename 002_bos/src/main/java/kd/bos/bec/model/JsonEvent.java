/*
 * Event whose only payload is the source text held by KDBizEvent.
 */
package kd.bos.bec.model;

/**
 * json 事件：事件源为触发时传入的 json 文本
 */
public class JsonEvent extends KDBizEvent {
    private static final long serialVersionUID = 1L;

    public JsonEvent() {
    }

    public JsonEvent(String source) {
        super(source);
    }
}
