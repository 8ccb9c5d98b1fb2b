// Stand-in for the host platform: before base-data select listener.
package kd.bos.form.field.events;

import java.util.EventListener;

public interface BeforeF7SelectListener extends EventListener {
    void beforeF7Select(BeforeF7SelectEvent evt);
}
