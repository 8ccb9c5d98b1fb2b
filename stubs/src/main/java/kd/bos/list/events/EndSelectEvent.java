// Stand-in for the host platform: end of a list select.
package kd.bos.list.events;

import java.util.EventObject;

public class EndSelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Object data;

    public EndSelectEvent(Object source, Object data) {
        super(source);
        this.data = data;
    }

    public Object getData() { return data; }
}
